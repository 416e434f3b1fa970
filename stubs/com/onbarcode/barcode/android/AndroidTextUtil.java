// Stand-in for OnBarcode's com.onbarcode.barcode.android.AndroidTextUtil (library not available):
// font metrics of a Paint.
package com.onbarcode.barcode.android;

import android.graphics.Paint;

public class AndroidTextUtil {
    public static float GetTextDescent(Paint paint) {
        return paint.descent();
    }

    public static float GetTextLeading(Paint paint) {
        return paint.getFontMetrics().leading;
    }
}
