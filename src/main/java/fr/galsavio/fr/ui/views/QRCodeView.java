/*
 * Custom view that paints a QRCode object onto its canvas inside the bounds rectangle.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.onbarcode.barcode.android.QRCode;

public class QRCodeView extends View {
	private RectF bounds;
	private QRCode mCode;
	
	public QRCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
			
		init();
	}
	
	private void init(){
		bounds = new RectF(0, 0, 0, 0);
	}
	
	public void setQRCode(QRCode code){
		mCode = code;
	}

	/**
	 * @param canvas the canvas on which the QR code will be drawn
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
            // Nothing is drawn until setQRCode supplies a code; drawing errors are caught and
            // printed so the draw pass still completes.
            if (mCode != null) {
                mCode.drawBarcode(canvas, bounds);
            }
		}catch(Exception e){
			e.printStackTrace();
        }
	}
}
