// Stand-in for OnBarcode's com.onbarcode.barcode.android.AndroidColor (library not available):
// a colour that paints an android.graphics.Paint. Only the members the tree calls.
package com.onbarcode.barcode.android;

import android.graphics.Paint;

public class AndroidColor {
    public static final AndroidColor black = new AndroidColor(0xFF000000);
    public static final AndroidColor white = new AndroidColor(0xFFFFFFFF);
    public static final AndroidColor red = new AndroidColor(0xFFFF0000);

    private final int argb;

    private AndroidColor(int argb) {
        this.argb = argb;
    }

    public static void paint(AndroidColor color, Paint paint) {
        color.updatePaint(paint);
    }

    public void updatePaint(Paint paint) {
        paint.setColor(argb);
    }
}
