package fr.galsavio.fr.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The colour with its alpha set to the given ratio (0 to 1).
     */
    public static int getColorWithAlpha(int color, float ratio) {
        // Ratio 0.5 gives alpha Math.round(127.5) = 128.
        return Color.argb(Math.round(255 * ratio), Color.red(color), Color.green(color), Color.blue(color));
    }
}
