// Stand-in for AdMob (Google Mobile Ads SDK): com.google.android.gms.ads.InterstitialAd (not
// served). loadAd only logs; nothing loads, so isLoaded is false and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("AdMob", "InterstitialAd.loadAd " + adUnitId + ": no ads in this build");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d("AdMob", "InterstitialAd.show " + adUnitId + ": nothing loaded");
    }
}
