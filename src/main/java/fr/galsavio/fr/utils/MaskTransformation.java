/*
 * Draws the mask drawable stretched over a transparent bitmap of the source's size, then draws the
 * source over it with SRC_IN. Each pixel therefore keeps the source colour at the mask's alpha.
 */
package fr.galsavio.fr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that keeps the picture only where the mask drawable is opaque (the
 * round child frame of the savings pots).
 */
public class MaskTransformation implements Transformation {

    private final Context mContext;
    private final int mMaskId;

    public MaskTransformation(Context context, int maskId) {
        // The application context keeps the transformation from holding on to an activity.
        mContext = context.getApplicationContext();
        mMaskId = maskId;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Drawable mask = ContextCompat.getDrawable(mContext, mMaskId);
        // Without a mask the result stays fully transparent, since SRC_IN keeps nothing over empty
        // pixels.
        if (mask != null) {
            mask.setBounds(0, 0, width, height);
            mask.draw(canvas);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Includes the mask id so that Picasso caches the results for different masks apart.
        return "MaskTransformation(maskId=" + mMaskId + ")";
    }
}
