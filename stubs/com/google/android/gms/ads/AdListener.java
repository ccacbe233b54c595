// Stand-in for AdMob (Google Mobile Ads SDK): com.google.android.gms.ads.AdListener (not served).
// Nothing calls it: no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
