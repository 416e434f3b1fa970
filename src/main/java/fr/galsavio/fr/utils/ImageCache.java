/*
 * Holds bitmaps in an LruCache keyed by string and measures them in kilobytes, so the limit taken
 * from ImageCacheParams is in kilobytes too. Past that limit, the least recently used bitmaps are
 * dropped.
 */
package fr.galsavio.fr.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded thumbnails, sized as a share of the VM's memory.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        mMemoryCache.put(data, bitmap);
    }

    public void clearCache() {
        mMemoryCache.evictAll();
    }

    public static class ImageCacheParams {
        /** In kilobytes. */
        public int memCacheSize = 5 * 1024;

        public void setMemCacheSizePercent(float percent) {
            // For example, 0.25 of a 256 MB heap gives 0.25 × 268,435,456 / 1024 = 65,536 KB; the
            // default is 5,120 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
