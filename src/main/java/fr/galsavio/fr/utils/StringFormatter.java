/*
 * Normalises text for comparison and converts text to Android Spanned objects for display.
 */
package fr.galsavio.fr.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class StringFormatter {

    /**
     * A null string throws NullPointerException; the result always has the input's length. ASCII
     * uppercase is shifted by offset: 'Z' (90) becomes 90 - 65 + 97 = 122, which is 'z'.
     */
    public static String toLowerCase(String string) {

        int size = string.length();
        char[] chars = new char[size];

        string.getChars(0, size, chars, 0);

        for ( int i = 0; i < size; i++ )
        {
            int ch = ( int ) chars[i];
            if ( ch >= ( int ) 'A' && ch <= ( int ) 'Z' )
            {
                chars[i] = ( char ) ( ch - ( int ) 'A' + ( int ) 'a' );
            }
            else {
                // Only the listed code points are folded to a plain letter, for example 233
                // becomes 'e' and 231 becomes 'c'; every other character, non-ASCII uppercase
                // included, is copied unchanged.
                switch (ch) {
                    case 238:
                    case 239:
                        chars[i] = 'i';
                        break;
                    case 224:
                    case 226:
                    case 228:
                        chars[i] = 'a';
                        break;
                    case 231:
                        chars[i] = 'c';
                        break;
                    case 232:
                    case 233:
                    case 234:
                    case 235:
                        chars[i] = 'e';
                        break;
                    case 249:
                    case 251:
                    case 252:
                        chars[i] = 'u';
                        break;
                    case 244:
                    case 246:
                        chars[i] = 'o';
                        break;
                }
            }
        }

        return new String( chars );

    }

    public static Spanned fromHtml(String html) {
        Spanned text;
        // HTML parsing treats raw line breaks as whitespace, so they are replaced with <br />
        // first. A "\r\n" pair becomes a single tag, while a lone "\r" is left as it is.
        html = html.replaceAll("(\r\n|\n)", "<br />");
        // API 24 (N) and above take the two-argument form with FROM_HTML_MODE_LEGACY; older
        // devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }

        return text;
    }
}
