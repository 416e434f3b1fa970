/*
 * Shows a cached bitmap at once. Otherwise it shows the loading image, decodes the file on one of
 * two worker threads, and posts the result to the main thread. Workers wait on a shared lock while
 * work is paused, and setExitTasksEarly also releases them so they return without decoding. Each
 * view's tag records the last file asked for it, so a result that arrives after the view was given
 * another file is dropped.
 */
package fr.galsavio.fr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image files into ImageViews off the main thread, decoded down to the requested size and
 * kept in an ImageCache. Work can be paused while a list scrolls.
 */
public class ImageResizer {

    private final int mImageSize;
    private int mLoadingImage;
    private ImageCache mImageCache;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageResizer(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Wakes any worker waiting in the pause loop, so it can see the exit flag and return.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void flushCache() {
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    public void loadImage(String data, ImageView imageView) {
        Bitmap cached = mImageCache != null ? mImageCache.getBitmapFromMemCache(data) : null;
        imageView.setTag(data);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(mLoadingImage);
        mExecutor.execute(() -> {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !mExitTasksEarly) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait ends the task without decoding.
                        return;
                    }
                }
            }
            if (mExitTasksEarly) return;
            Bitmap bitmap = decodeSampledBitmapFromFile(data, mImageSize, mImageSize);
            // A file that cannot be decoded leaves the loading image in place and is not cached.
            if (bitmap == null) return;
            if (mImageCache != null) mImageCache.addBitmapToCache(data, bitmap);
            mHandler.post(() -> {
                if (data.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
            });
        });
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least the
        // requested size. A 4000×3000 file asked at 500×500 stops at 4, so it decodes at 1000×750.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }
}
