// Stand-in for OnBarcode's com.onbarcode.barcode.android.QRCode (library not available): encodes its
// data (UTF-8, level M) with zxing-core's QR encoder and paints the modules, with the standard
// four-module quiet zone, at the top left of the given rectangle. The module size is the largest
// whole number of pixels that fits the barcode width and height, 1 when none is set.
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

public class QRCode {
    private static final int QUIET_ZONE = 4;

    private String data = "";
    private float barcodeWidth;
    private float barcodeHeight;

    public void setData(String data) {
        this.data = data;
    }

    public void setBarcodeWidth(float barcodeWidth) {
        this.barcodeWidth = barcodeWidth;
    }

    public void setBarcodeHeight(float barcodeHeight) {
        this.barcodeHeight = barcodeHeight;
    }

    public void drawBarcode(Canvas canvas, RectF rect) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix matrix = Encoder.encode(data, ErrorCorrectionLevel.M, hints).getMatrix();
        int modules = matrix.getWidth() + 2 * QUIET_ZONE;
        float room = Math.min(barcodeWidth > 0 ? barcodeWidth : Float.MAX_VALUE, barcodeHeight > 0 ? barcodeHeight : Float.MAX_VALUE);
        int x = room == Float.MAX_VALUE ? 1 : Math.max(1, (int) (room / modules));
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        AndroidColor.white.updatePaint(paint);
        canvas.drawRect(rect.left, rect.top, rect.left + modules * x, rect.top + modules * x, paint);
        AndroidColor.black.updatePaint(paint);
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int column = 0; column < matrix.getWidth(); column++) {
                if (matrix.get(column, row) == 1) {
                    float left = rect.left + (column + QUIET_ZONE) * x;
                    float top = rect.top + (row + QUIET_ZONE) * x;
                    canvas.drawRect(left, top, left + x, top + x, paint);
                }
            }
        }
    }
}
