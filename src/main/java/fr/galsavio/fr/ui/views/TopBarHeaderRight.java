/*
 * Builds a blue-tinted background with the shape of a right header image cut out of it and shows
 * it as a full-size child image. The whole layout acts as a single clickable area. The bitmaps are
 * composited once, in init, and the touch overrides take every event for this view.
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

public class TopBarHeaderRight extends RelativeLayout {

    private Context mContext;

    public TopBarHeaderRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (mContext == null) {
            return;
        }

        // Follows the same steps as the left header, but on a 60x60 bitmap, and the header image
        // is used to erase pixels rather than keep them.
        Canvas canvas = new Canvas();
        Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(),
                R.drawable.aa_bg);
        Bitmap scaleOverlay = Bitmap.createScaledBitmap(bmOverlay, 60, 60, true);
        Bitmap bmOverlayBg = BitmapFactory.decodeResource(getResources(),
                R.drawable.img_topbarheader_right);
        Bitmap scaleOverlayBg = Bitmap.createScaledBitmap(bmOverlayBg, 60, 60, true);
        Bitmap bmp = Bitmap.createBitmap(scaleOverlayBg.getWidth(), scaleOverlayBg.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmp);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.bred_blue_new), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleOverlay, 0, 0, paint);
        // DST_OUT keeps the tinted pixels only where the header image is transparent, multiplying
        // their alpha by one minus its alpha, so the header's shape is cut out of the blue.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(scaleOverlayBg, 0, 0, paint);
        paint.setXfermode(null);

        ImageView topBarBackground = new ImageView(getContext());
        topBarBackground.setImageBitmap(bmp);
        // FIT_XY stretches the 60x60 bitmap to the full size of the layout, so it is scaled up on
        // any larger view.
        topBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        topBarBackground.requestLayout();
        topBarBackground.refreshDrawableState();

        addView(topBarBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Consumes every touch and turns a release into a click. Interception below also keeps touches from
     * reaching the child ImageView.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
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
