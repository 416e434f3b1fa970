package fr.galsavio.fr.utils;

/**
 * Base64 of the certificates, signatures and PDF streams (standard alphabet, no line breaks).
 */
public class Base64 {

    public static byte[] decode(String data) {
        // The DEFAULT flag also accepts input with line breaks.
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    public static String encodeBytes(byte[] data) {
        // NO_WRAP gives a single line with no trailing newline.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
