// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.InterstitialAd (not served). loadAd
// only logs; no ad is loaded, so isAdLoaded stays false and show does nothing.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        Log.d("AudienceNetwork", "InterstitialAd.loadAd " + placementId + ": no ads in this build");
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        Log.d("AudienceNetwork", "InterstitialAd.show " + placementId + ": nothing loaded");
        return false;
    }
}
