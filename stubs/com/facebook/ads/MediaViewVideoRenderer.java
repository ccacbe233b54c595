// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.MediaViewVideoRenderer (not served).
// Plays nothing; it keeps the volume it is given.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaViewVideoRenderer extends FrameLayout {
    private float volume = 1.0f;

    public MediaViewVideoRenderer(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }

    public boolean shouldAutoplay() {
        return false;
    }

    public void onCompleted() {
    }

    public void play(VideoStartReason reason) {
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
