/*
 * Converts dp to pixels by the display density, rounding to the nearest pixel, and reads the
 * default display's size in pixels.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Dim {

    public static int dpToPx(int dp) {
        // Uses the system resources' density and needs no context; at density 2.75, 16 dp gives 44
        // px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Gives the same result as the overload above, with the arguments swapped.
     */
    public static int dpToPx(int dp, Context context) {
        return dpToPx(context, dp);
    }

    public static int getScreenHeightSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWIdthSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
