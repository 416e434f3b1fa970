package fr.galsavio.fr.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;

public class FontManager {



    /**
     * Radio buttons get the bred2 font, the same font setFontBred2ttf uses for single-letter
     * pictograms.
     */
    public static void setFontBred2(AppCompatRadioButton button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.bred2));
            }catch (Exception ignore){ }
        }
    }




    /**
     * Maps a legacy pictogram letter to its Font Awesome glyph; other values are returned unchanged.
     */
    public static String correspondance(String chaine) {
        // Matching ignores case, so "k" and "K" give the same result; chaine must not be null,
        // because equalsIgnoreCase is called on it.
        if(chaine.equalsIgnoreCase("y")){

            return "\uf303";
        }  else if(chaine.equalsIgnoreCase("u")){
            return "\uf00d";
        } else if(chaine.equalsIgnoreCase("K")){
            return "\uf5de";
        } else if(chaine.equalsIgnoreCase("L")){
            return "\uf561";
        } else if(chaine.equalsIgnoreCase("M")){
            return "\uf2e7";
        } else if(chaine.equalsIgnoreCase("N")){
            return "\uf015";
        } else if(chaine.equalsIgnoreCase("R")){
            return "\uf185";
        } else if(chaine.equalsIgnoreCase("O")){
            return "\uf3d1";
        }  else {
            return chaine;
        }
    }




    /**
     * Shows a pictogram given either as a single letter or as a "\\uXXXX" code sequence,
     * using Font Awesome when the user has it enabled and the BRED fonts otherwise.
     */
    public static void setFontBred2ttf(TextView textView, Context context , String char_u) {

        // With no signed-in user, the icon-font flag counts as off and the app's own fonts are
        // used.
        User mUser = UserManager.getUser();


        boolean isCurrentActivated = false;
        if(mUser!=null && mUser.activationPictoFontAwesome){
            isCurrentActivated = true;
        }

        if( !isCurrentActivated ) {
        // A null code with a usable context shows the fallback letter "y"; with a null context as
        // well, the view is left untouched.
        if (char_u == null && context != null) {

            textView.setTypeface(ResourcesCompat.getFont(context, R.font.bred));
            textView.setText("y");
            return;
        }

            if (context != null) {
                boolean useImages = false;

                String name = "";

                Spanned html = null;
                String glyphs = "";



                // A one-character code is taken as a letter that the bred2 font draws directly;
                // anything longer is treated as hex code points.
                if (char_u != null && char_u.length() == 1) {
                    useImages = true;

                }
                if (useImages) {

                    textView.setTypeface(ResourcesCompat.getFont(context, R.font.bred2));
                    textView.setText(char_u);

                } else {
                    // The bred font is set before decoding, so it stays in place even when
                    // decoding fails and the fallback "y" is shown.
                    textView.setTypeface(ResourcesCompat.getFont(context, R.font.bred));

                    try {
                        name = char_u.startsWith("\\u") ? char_u : "\\u" + char_u;

                        name = name.replace("\\", "");
                        String[] separated = name.split("u");

                        for (int i = 1; i < separated.length; i++) {
                            int codePoint = Integer.parseInt(separated[i], 16);
                            glyphs += (char) codePoint;
                        }
                        // html is non-null only when every piece parsed; a non-hex piece throws
                        // NumberFormatException, which is caught, and the fallback "y" is shown
                        // instead.
                        html = Html.fromHtml(glyphs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (html != null) {
                        textView.setText(html);
                    } else {
                        textView.setText("y");
                    }
                }

            }
        }else{

            boolean useImages = false;

            String name = "";

            Spanned html = null;
            String glyphs = "";



            // Same one-character test as in the other branch, but here the letter is first
            // converted through correspondance.
            if (char_u != null && char_u.length() == 1) {


                useImages = true;

            }

            // A null code or null context leaves the view unchanged in icon-font mode, unlike the
            // other mode, which shows "y".
            if(char_u != null && context!= null){
                textView.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_300));
                if (useImages) {
                    // Unmapped letters are passed through correspondance unchanged and drawn as
                    // they are.
                    textView.setText(correspondance(char_u));

                }else{

                    try {
                        name = char_u.startsWith("\\u") ? char_u : "\\u" + char_u;

                        name = name.replace("\\", "");
                        String[] separated = name.split("u");

                        for (int i = 1; i < separated.length; i++) {
                            int codePoint = Integer.parseInt(separated[i], 16);
                            glyphs += (char) codePoint;
                        }
                        html = Html.fromHtml(glyphs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (html != null) {
                        textView.setText( correspondance(html.toString() ) );
                    } else {
                        textView.setText("y");
                    }
                }

            }

        }



    }

    /**
     * Uses the same 300-weight resource that setFontBred2ttf applies in icon-font mode.
     */
    public static void setFontAwesomeLight(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_300));
            }catch (Exception ignore){  }
        }
    }




    public static void setFontAwesome(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome));
            }catch (Exception ignore){ }
        }
    }



    public static void setFontAwesomeV5(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_solid));
            }catch (Exception ignore){ }
        }
    }

    /**
     * Overload for edit texts with the same solid resource as the text-view version.
     */
    public static void setFontAwesomeV5(AppCompatEditText button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_solid));
            }catch (Exception ignore){ }
        }
    }

    public static void setFontAwesomeV5Regular(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_regular));
            }catch (Exception ignore){ }
        }
    }


    public static void setFontAwesomeV5Regular300(AppCompatButton button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_300));
            }catch (Exception ignore){ }
        }
    }

    public static void setFontAwesomeV5Regular400(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_400));
            }catch (Exception ignore){ }
        }
    }

    public static void setFontAwesomeV5Regular400(AppCompatButton button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_400));
            }catch (Exception ignore){ }
        }
    }

    public static void setFontAwesomeV5Regular900(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_900));
            }catch (Exception ignore){ }
        }
    }

    public static void setFontAwesomeV5(AppCompatButton button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_solid));
            }catch (Exception ignore){ }
        }
    }

    /**
     * Loads the same 400 resource as setFontAwesomeV5Regular400.
     */
    public static void setFontAwesomeV5proRegular(AppCompatTextView button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome_v5_pro_regular_400));
            }catch (Exception ignore){ }
        }
    }


    /**
     * Button overload of the text-view setFontAwesome, loading the same resource.
     */
    public static void setFontAwesome(AppCompatButton button, Context context ) {
        if (context != null) {
            try {
                button.setTypeface(ResourcesCompat.getFont(context, R.font.fontawesome));
            }catch (Exception ignore){ }
        }
    }

}
