// Stand-in for OnBarcode's com.onbarcode.barcode.android.AndroidFont (library not available):
// a typeface name, style and size applied to an android.graphics.Paint.
package com.onbarcode.barcode.android;

import android.graphics.Paint;
import android.graphics.Typeface;

public class AndroidFont {
    private final String name;
    private final int style;
    private final int size;

    public AndroidFont(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public void updatePaint(Paint paint) {
        paint.setTypeface(Typeface.create(name, style));
        paint.setTextSize(size);
    }
}
