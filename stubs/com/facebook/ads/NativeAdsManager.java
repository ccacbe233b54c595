// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.NativeAdsManager (not served).
// loadAds only logs; no ad is loaded, so isLoaded is false and nextNativeAd null.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final String placementId;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.placementId = placementId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
        Log.d("AudienceNetwork", "NativeAdsManager.loadAds " + placementId + ": no ads in this build");
    }

    public boolean isLoaded() {
        return false;
    }

    public NativeAd nextNativeAd() {
        return null;
    }
}
