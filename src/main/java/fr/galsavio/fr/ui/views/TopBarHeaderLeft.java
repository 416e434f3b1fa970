/*
 * Draws a blue-tinted background clipped to the shape of a left header image and shows it as a
 * full-size child image. The whole layout acts as a single clickable area. init composites the
 * bitmaps once, at construction, and the touch overrides then take every event for this view.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.galsavio.fr.R;

public class TopBarHeaderLeft extends RelativeLayout {

    private Context mContext;

    public TopBarHeaderLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (mContext == null) {
            return;
        }

        // Compositing happens on an off-screen 240x240 ARGB bitmap: aa_bg is drawn first with a
        // tint, then the header image is drawn over it as a mask.
        Canvas canvas = new Canvas();
        Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(),
                R.drawable.aa_bg);
        Bitmap scaleOverlay = Bitmap.createScaledBitmap(bmOverlay, 240, 240, true);
        Bitmap bmOverlayBg = BitmapFactory.decodeResource(getResources(),
                R.drawable.img_topbarheader_left);
        Bitmap scaleOverlayBg = Bitmap.createScaledBitmap(bmOverlayBg, 240, 240, true);
        Bitmap bmp = Bitmap.createBitmap(scaleOverlayBg.getWidth(), scaleOverlayBg.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmp);
        Paint paint = new Paint();
        // SRC_IN with this color filter keeps the alpha of aa_bg but replaces the color of every
        // pixel with bred_blue_new.
        paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.bred_blue_new), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleOverlay, 0, 0, paint);
        // DST_IN keeps the tinted pixels only where the header image is opaque, multiplying their
        // alpha by its alpha, so the blue takes the header's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(scaleOverlayBg, 0, 0, paint);
        paint.setXfermode(null);

        ImageView topBarBackground = new ImageView(getContext());
        topBarBackground.setImageBitmap(bmp);
        // FIT_XY stretches the 240x240 result to whatever size the layout gets, without keeping
        // its aspect ratio.
        topBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        topBarBackground.refreshDrawableState();

        addView(topBarBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every touch is consumed and each release counts as a click; together with onInterceptTouchEvent returning
     * true, child views never receive touches.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return (true);
    }

    @Override
    public boolean performClick(){
        super.performClick();
        return (true);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) { return (true); }
}
