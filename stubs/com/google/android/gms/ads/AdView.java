// Stand-in for AdMob (Google Mobile Ads SDK): com.google.android.gms.ads.AdView (not served). An
// empty banner view: loadAd only logs and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("AdMob", "AdView.loadAd: no ads in this build");
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
