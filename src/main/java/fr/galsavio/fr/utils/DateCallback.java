/*
 * Callback that receives the date the user picked.
 */
package fr.galsavio.fr.utils;

import java.util.Calendar;

public interface DateCallback {
    void onDateSet(Calendar date);
}
