/*
 * Shows a user's profile by handing the launch extras to the profile fragment declared in the
 * layout, then fills a bottom bar with one kind of ad chosen by a remote setting. Type 2 loads a
 * banner once in onCreate. Type 1 loads a native ad on every onResume. Each ad kind tries a
 * primary placement and, on error, retries exactly once with a fallback placement. Loaded ad
 * objects are kept in fields so a newer load, or onDestroy, can release them.
 */
package com.lordavex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.lordavex.R;
import com.lordavex.fragments.NewProfileFragment;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.views.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivityWithProgress {


    /**
     * True from the moment a native request is sent until its listener reports an error or a load,
     * so repeated onResume calls do not start overlapping requests.
     */
    private boolean nativeAdLoading = false;
    /**
     * Comes from the welcome response: 1 means native ad, 2 means banner, and any other value
     * shows no ad. It stays 0 when the settings lookup fails.
     */
    private int bottomBarAdType = 0;
    /**
     * The banner currently in the container; it is destroyed before a replacement is made and
     * again in onDestroy.
     */
    private AdView adView;
    /**
     * The native ad now bound to the bottom bar views; it must be unregistered and destroyed
     * before another one takes its place.
     */
    private NativeAd currentNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The fragment comes from the layout itself, so it already exists right after
        // setContentView and can be configured before it is shown.
        NewProfileFragment fragment = (NewProfileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Without extras there is no user to show, so the activity finishes at once and loads no
        // ads.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            // The three extras are copied to the fragment as given, and each defaults to false
            // when it is absent.
            fragment.isFollowing = b.getBoolean("tooltip", false);
            fragment.isVerified = b.getBoolean("self_anonymous", false);
            fragment.isMuted = b.getBoolean("fromMessage", false);

            int userId = b.getInt("user_id", 0);

            // A missing user_id reaches showTab as 0.
            fragment.showTab(userId);

            // Any failure along the settings chain, such as a null part, is swallowed, which
            // leaves bottomBarAdType at 0.
            try {
                bottomBarAdType = Scorp.getInstance().getWelcomeResponse(this).settings.extra_options.ads.general_bottom_bar_ad_type;
            } catch (Exception ex) {
            }

            if(bottomBarAdType == 2){
                loadBannerAd(true);
            }

        } else {
            this.finish();
        }
    }

    /**
     * For request code 300, the returned extras are rebroadcast under the action
     * video_activity_return. If data is null, getExtras throws and the exception is swallowed, so
     * nothing is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 300) {
            try {
                Intent intent = new Intent("video_activity_return");
                intent.putExtras(data.getExtras());
                sendBroadcast(intent);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * When primary is true, the primary placement is used and one fallback attempt is allowed.
     * When it is false, the fallback placement is used and an error ends the chain.
     */
    private void loadBannerAd(final Boolean primary) {

        if (this.adView != null) {
            this.adView.destroy();
        }
        // The new AdView replaces any earlier one in the container, because removeAllViews clears
        // it first.
        this.adView = new AdView(this, primary ? "YOUR_BANNER_PLACEMENT_ID" : "YOUR_FALLBACK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.removeAllViews();
        adContainer.addView(adView);


        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed banner hides the whole container before the fallback request, so the
                // space stays empty unless the fallback loads and makes it visible again.
                LinearLayout adContainer = ((LinearLayout) findViewById(R.id.banner_container));
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                if (primary)
                    loadBannerAd(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LinearLayout adContainer = ((LinearLayout) findViewById(R.id.banner_container));
                if (adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Request an ad
        adView.loadAd();
    }


    /**
     * isFirstAd works like primary in loadBannerAd: true allows one retry with the fallback
     * placement, and false does not.
     */
    private void loadNativeAd(final Boolean isFirstAd) {
        if (nativeAdLoading) {
            return;
        }

        final NativeAd nativeAd = new NativeAd(this, isFirstAd ? "YOUR_NATIVE_PLACEMENT_ID" : "YOUR_FALLBACK_NATIVE_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The flag is cleared before the fallback call below, otherwise that call would
                // hit the nativeAdLoading guard and return without loading.
                nativeAdLoading = false;
                nativeAd.destroy();
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                if (!isFinishing() && !isDestroyed()) {
                    findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);
                }
                if (isFirstAd) {
                    loadNativeAd(false);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAdLoading = false;
                // The ad is shown only if the callback is for this request and the activity is
                // still alive; otherwise it is destroyed and the container is hidden.
                if (ad == nativeAd && !isFinishing() && !isDestroyed()) {
                    if (currentNativeAd != null) {
                        currentNativeAd.unregisterView();
                        currentNativeAd.destroy();
                    }
                    currentNativeAd = nativeAd;
                    populateNativeAd(nativeAd);
                } else {
                    nativeAd.destroy();
                    if (!isFinishing() && !isDestroyed()) {
                        findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Request an ad
        nativeAd.loadAd();

        // The flag is set after loadAd, and callbacks clear it later.
        nativeAdLoading = true;
    }

    /**
     * Binds the ad's icon, title, call-to-action text and AdChoices view to the bottom bar layout,
     * then registers which views react to clicks.
     */
    private void populateNativeAd(NativeAd nativeAd) {
        // Create native UI using the ad metadata.
        RelativeLayout containerView = (RelativeLayout) findViewById(R.id.rlt_native_containerView);
        CircleImageView nativeAdIcon = (CircleImageView) findViewById(R.id.imgAdvertiserIcon);
        TextView nativeAdTitle = (TextView) findViewById(R.id.txtAdTitle);
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        Button nativeAdCallToAction = (Button) findViewById(R.id.btnCallToAction);

        // Removing the earlier AdChoices view stops them piling up, because this method runs again
        // for every native ad loaded on resume.
        adChoicesContainer.removeAllViews();

        // Download and display the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        nativeAdTitle.setText(nativeAd.getAdTitle());

        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Register the title, CTA button and icon to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        clickableViews.add(nativeAdIcon);

        // When the remote setting equals 1, the whole container also becomes clickable. If the
        // lookup fails, only the title, button and icon are clickable.
        try {
            if (Scorp.getInstance().getWelcomeResponse(this).settings.extra_options.ads.native_ads_background_click == 1) {
                clickableViews.add(containerView);
            }
        } catch (Exception ignored) {

        }

        nativeAd.registerViewForInteraction(containerView, clickableViews);
        containerView.setVisibility(View.VISIBLE);
    }


    /**
     * A native ad is requested on each resume, and that includes the first one, so the bottom bar
     * is refreshed whenever the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bottomBarAdType == 1) {
            loadNativeAd(true);
        }
    }

    /**
     * Releases both ad objects that may still be held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (currentNativeAd != null) {
            currentNativeAd.unregisterView();
            currentNativeAd.destroy();
        }
    }

    @Override
    public String getCrashlyticsName() {
        return "PROFILE_ACTIVITY";
    }

}
