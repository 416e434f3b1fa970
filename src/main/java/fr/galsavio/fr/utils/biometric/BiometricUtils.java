/*
 * Keeps one light token per account key, each in its own private SharedPreferences file named
 * after the key, under a single entry. A null context reads as no token and makes saving and
 * deleting do nothing.
 */
package fr.galsavio.fr.utils.biometric;

import android.content.Context;

/**
 * The light (biometric) login token of each saved account, kept on the device.
 */
public class BiometricUtils {

    private static final String KEY = "lightToken";

    private static String prefs(String cleTechnique) {
        return "BIOMETRIC_" + cleTechnique;
    }

    public static String getSavedToken(String cleTechnique, Context context) {
        return context == null ? null : context.getSharedPreferences(prefs(cleTechnique), Context.MODE_PRIVATE).getString(KEY, null);
    }

    public static void saveToken(String cleTechnique, String token, Context context) {
        if (context != null) {
            // commit writes synchronously before returning; a null token removes the entry, as
            // remove does.
            context.getSharedPreferences(prefs(cleTechnique), Context.MODE_PRIVATE).edit().putString(KEY, token).commit();
        }
    }

    public static void deleteSavedToken(String cleTechnique, Context context) {
        if (context != null) {
            context.getSharedPreferences(prefs(cleTechnique), Context.MODE_PRIVATE).edit().remove(KEY).commit();
        }
    }
}
