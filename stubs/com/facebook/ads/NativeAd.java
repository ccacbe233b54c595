// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.NativeAd (not served). loadAd only
// logs; no ad is loaded, so every getter answers null and isAdLoaded false.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * In this stub loadAd only logs and never calls the listener, isAdLoaded stays false and every
 * getter gives null, unlike Audience Network, which fetches an ad and reports onAdLoaded or
 * onError.
 */
public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ALL
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        loadAd(MediaCacheFlag.ALL);
    }

    public void loadAd(MediaCacheFlag flag) {
        Log.d("AudienceNetwork", "NativeAd.loadAd " + placementId + ": no ads in this build");
    }

    public boolean isAdLoaded() {
        return false;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public void destroy() {
        adListener = null;
    }

    /**
     * Shows nothing: there is never an image to download.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
