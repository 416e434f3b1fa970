/*
 * Defines a checked exception that carries its own message string, with static string constants
 * produced at class load by a character-wise decoding helper.
 */
package com.printer.sdk.core;

public class MeasureException extends Exception {
    public static String detail = decode("");
    public static String labelA = decode("");
    public static String labelB = decode("");
    /**
     * The no-argument constructor keeps this default, and the one-argument constructor replaces it
     * with the caller's message.
     */
    private String defaultMessage = labelB;

    public MeasureException() {
    }

    public MeasureException(String message) {
        this.defaultMessage = message;
    }

    public String getDefaultMessage() {
        return this.defaultMessage;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Works on a copy of the characters and changes each one in place.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        if (length <= 1 || length > index) {
            do {
                int position = index % 5;
                // The key repeats every five characters, so index 5 uses the same key as index 0.
                chars[index] = (char) (chars[index] ^ (position != 0 ? position != 1 ? position != 2 ? position != 3 ? 37 : 119 : 108 : 15 : 125));
                index++;
            } while (length > index);
        }
        // Interning makes equal decoded results share one String instance.
        return new String(chars).intern();
    }
}
