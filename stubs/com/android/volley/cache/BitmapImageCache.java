// Stand-in for the Volley fork (VolleyPlus) addition com.android.volley.cache.BitmapImageCache,
// built on Google Volley 1.2.1: an in-memory ImageLoader.ImageCache keeping the most recently
// used bitmaps; the constructor's size is how many it keeps.
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache;

    public BitmapImageCache(int memCacheSize) {
        cache = new LruCache<>(Math.max(1, memCacheSize));
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
