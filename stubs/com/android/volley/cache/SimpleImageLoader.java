// Stand-in for the Volley fork (VolleyPlus) addition com.android.volley.cache.SimpleImageLoader,
// built on Google Volley 1.2.1: an ImageLoader that carries the largest image size to request.
// 0 means no limit.
package com.android.volley.cache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class SimpleImageLoader extends ImageLoader {
    private int maxImageWidth;
    private int maxImageHeight;

    public SimpleImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    public int getMaxImageWidth() {
        return maxImageWidth;
    }

    public int getMaxImageHeight() {
        return maxImageHeight;
    }
}
