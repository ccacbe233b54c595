// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.MediaView (not served); an empty view.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * setNativeAd is ignored in this stub, so the view shows no ad media.
 */
public class MediaView extends FrameLayout {
    private MediaViewVideoRenderer videoRenderer;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }

    public void setVideoRenderer(MediaViewVideoRenderer videoRenderer) {
        this.videoRenderer = videoRenderer;
    }
}
