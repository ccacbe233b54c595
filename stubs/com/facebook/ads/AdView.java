// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.AdView (not served). An empty banner
// view: loadAd only logs, no ad is loaded and the listener is never called.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        Log.d("AudienceNetwork", "AdView.loadAd " + placementId + ": no ads in this build");
    }

    public void destroy() {
        adListener = null;
    }
}
