package fr.galsavio.fr.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the one-time code in a received SMS: the first run of 6 to 8 digits standing on its own
 * (not part of a longer number or of a word such as the retriever hash).
 */
public class SmsParser {

    /**
     * The lookarounds refuse a digit run touching a letter or digit, so "123456789" gives no code
     * rather than part of it; "Code 1234567." gives "1234567".
     */
    private static final Pattern CODE = Pattern.compile("(?<![0-9A-Za-z])[0-9]{6,8}(?![0-9A-Za-z])");

    /**
     * @return the code, "" when the message holds none, null for no message
     */
    public static String parseSMS(String message) {
        if (message == null) return null;
        Matcher matcher = CODE.matcher(message);
        return matcher.find() ? matcher.group() : "";
    }
}
