// Stand-in for AdMob (Google Mobile Ads SDK): com.google.android.gms.ads.MobileAds (not served).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.d("AdMob", "MobileAds.initialize " + applicationCode + ": no ads in this build");
    }
}
