/*
 * Crops a bitmap to its centred square and paints it through a clamped shader into a circle, as a
 * Picasso transformation; Picasso calls transform on the decoded image and uses key to tell this
 * result apart in its cache.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

//Transformation for Picasso
public class VHAccounts$PicassoCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // The square side is the shorter edge; for a 300x200 image size is 200, so x is 50 and y
        // is 0, keeping the middle band.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
        // Picasso expects the input to be recycled when a different bitmap is returned, and
        // createBitmap may hand back the same object, which must stay usable.
        if (squaredBitmap != bitmap) {
            bitmap.recycle();
        }

        // The config is read from the cropped copy, which is still alive at this point.
        Bitmap output = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap,
                BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        squaredBitmap.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle";
    }
}
