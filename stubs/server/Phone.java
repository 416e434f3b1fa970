// The stand-in bank server: the customer's mobile phone, which receives the texts the server sends (one-time codes).
package server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Phone {

    private static String lastText;

    private Phone() {
    }

    static synchronized void send(String text) {
        lastText = text;
    }

    /** The one-time code (six digits) of the last text received, or null. */
    public static synchronized String lastCode() {
        Matcher m = Pattern.compile("\\b\\d{6}\\b").matcher(lastText == null ? "" : lastText);
        return m.find() ? m.group() : null;
    }
}
