/*
 * Writes the given message to the Android error log under tag DEBUG.
 */
package fr.galsavio.fr.utils;

import android.util.Log;

public class LogBred {

    public static void e(String strToPrint) {
        Log.e("DEBUG", strToPrint);
    }

}
