// The stand-in bank server: the customer's mobile phone, which receives the texts the server sends (one-time codes) and the pushes for the app.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Phone {

    private static String lastText;
    private static final List<Map<String, String>> pushes = new ArrayList<>();

    private Phone() {
    }

    static synchronized void send(String text) {
        lastText = text;
    }

    /** A push for the app (its data: type, message, content), as the push service hands it to the phone. */
    static synchronized void push(String type, String message, String content) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("message", message);
        data.put("content", content);
        pushes.add(data);
    }

    /** The pushes not yet handed to the app, oldest first; they are handed over once. */
    public static synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> taken = new ArrayList<>(pushes);
        pushes.clear();
        return taken;
    }

    /** The link (an https address) in the last text received, or null. */
    public static synchronized String lastLink() {
        Matcher m = Pattern.compile("https://\\S*[^\\s.,;]").matcher(lastText == null ? "" : lastText);
        return m.find() ? m.group() : null;
    }

    /** The one-time code (six digits) of the last text received, or null. */
    public static synchronized String lastCode() {
        Matcher m = Pattern.compile("\\b\\d{6}\\b").matcher(lastText == null ? "" : lastText);
        return m.find() ? m.group() : null;
    }
}
