/*
 * Preloads and shows full-screen interstitial ads from two SDKs, the Facebook ads SDK and Google
 * Mobile Ads, chosen by interstitial_mode in the welcome response: 1 for Facebook, 2 for Google, 0
 * for none. applyInterstitialMode preloads an ad, and showInterstitialAd counts user actions in
 * shared preferences and shows a cached ad once the count reaches a server-provided threshold.
 * When a load fails, the code falls back to another placement or SDK and passes a flag that makes
 * the fallback ad show as soon as it loads. One lazily created instance holds the cached ads and a
 * weak reference to the most recent context.
 */
package com.lordavex.utils;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.lordavex.ScorpApplication;
import com.lordavex.network.responsemodels.WelcomeResponse;

import java.lang.ref.WeakReference;

public class InterstitialAdManager {

    /**
     * Set when the regular Facebook placement fails; its value is then passed to
     * loadGoogleInterstitialAd so the Google ad shows as soon as it arrives.
     */
    public static boolean isFacebookFailed = false;
    private static InterstitialAdManager instance = null;
    /**
     * Set by the Google load listener whenever a request fails.
     */
    public static boolean isGoogleFailed = false;
    private InterstitialAd regularInterstitialAd;
    private InterstitialAd cpmInterstitialAd;
    /**
     * Whichever Facebook ad finished loading, CPM or regular; it is null while a new load is
     * pending.
     */
    private InterstitialAd interstitialLoadedAd;


    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * The Google ad that is ready to show; mInterstitialAd is the request in flight and is copied
     * here only after it loads.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdLoaded;
    /**
     * Weak so the long-lived manager does not keep an activity alive; getAppContext is used when
     * the reference has been cleared.
     */
    private WeakReference<Context> contextWeakReference;
    /**
     * Makes MobileAds.initialize run only on the first Google load in the process.
     */
    private static boolean isGoogleInitialized = false;

    private InterstitialAdManager() {

    }

    /**
     * Creates the instance on first use; every call overwrites the stored context with the one
     * passed in.
     */
    public static InterstitialAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        instance.contextWeakReference = new WeakReference<>(context);
        return instance;
    }

    /**
     * Preloads without showing: both load calls receive false, so a successful load only caches
     * the ad for showInterstitialAd. Returns early when any level of the settings chain is
     * missing, and modes other than 1 and 2 load nothing.
     */
    public void applyInterstitialMode(Context context) {

        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(context);
        if (welcomeResponse == null ||
                welcomeResponse.settings == null ||
                welcomeResponse.settings.extra_options == null ||
                welcomeResponse.settings.extra_options.ads == null) {
            return;
        }

        try {
            if (welcomeResponse.settings.extra_options.ads.interstitial_mode == 1) {
                getInstance(context).loadCpmInterstitialAd(false);
            } else if (welcomeResponse.settings.extra_options.ads.interstitial_mode == 2) {
                getInstance(context).loadGoogleInterstitialAd(false);
            } else if (welcomeResponse.settings.extra_options.ads.interstitial_mode == 0) {
                //do nothing
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the static field of the same name and only decides whether a loaded ad
     * is shown at once; callers pass true after Google has failed. The CPM placement is tried
     * first, its error starts the regular placement, and that placement's error marks Facebook as
     * failed and hands over to Google.
     */
    public void loadCpmInterstitialAd(final boolean isGoogleFailed) {
        // Cleared first so that showInterstitialAd cannot show a stale ad while the new one loads.
        interstitialLoadedAd = null;
        Context context = contextWeakReference.get();
        if (context == null) {
            context = getAppContext();
        }
        if (context == null) {
            return;
        }
        cpmInterstitialAd = new InterstitialAd(context, "YOUR_FACEBOOK_CPM_PLACEMENT_ID");
        // Set a listener to get notified on changes or when the user interact with the ad.
        cpmInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback: fall back to the regular placement
                Context context = contextWeakReference.get();
                if (context == null) {
                    context = getAppContext();
                }
                // If neither context is available, the fallback to the regular placement is
                // dropped without trying Google.
                if (context == null) {
                    return;
                }
                LogManager.getInstance().logDebug("InterstitialAdManager", adError.getErrorMessage() + "-CPM");
                regularInterstitialAd = new InterstitialAd(context, "YOUR_FACEBOOK_REGULAR_PLACEMENT_ID");
                regularInterstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                        LogManager.getInstance().logDebug("InterstitialAdManager", adError.getErrorMessage() + "-REGULAR");
                        isFacebookFailed = true;
                        // Passing true makes the Google listener show its ad as soon as it loads
                        // and stops a Google failure from going back to Facebook.
                        loadGoogleInterstitialAd(isFacebookFailed);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        interstitialLoadedAd = regularInterstitialAd;
                        if (isGoogleFailed) {
                            showFacebookInterstitial(interstitialLoadedAd);
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                    }
                });

                regularInterstitialAd.loadAd();

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                interstitialLoadedAd = cpmInterstitialAd;
                // Only fallback loads show the ad here; ordinary preloads leave it cached for
                // showInterstitialAd.
                if (isGoogleFailed) {
                    showFacebookInterstitial(interstitialLoadedAd);
                }

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        cpmInterstitialAd.loadAd();
    }

    /**
     * Mirrors loadCpmInterstitialAd: the parameter says Facebook has already failed, so a loaded
     * ad shows at once and a failure does not return to Facebook. Example: a mode 2 preload fails,
     * so loadCpmInterstitialAd(true) runs; if CPM and regular both fail,
     * loadGoogleInterstitialAd(true) runs, and a second Google failure ends the chain.
     */
    public void loadGoogleInterstitialAd(final boolean isFacebookFailed) {
        mInterstitialAdLoaded = null;
        Context context = contextWeakReference.get();
        if (context == null) {
            context = getAppContext();
        }
        if (context == null) {
            return;
        }
        if (!isGoogleInitialized) {
            MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
            isGoogleInitialized = true;
        }
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID"); // INTERSTITIAL

        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Assigns the static field, since this method's only parameter is
                // isFacebookFailed.
                isGoogleFailed = true;
                if (!isFacebookFailed) {
                    loadCpmInterstitialAd(isGoogleFailed);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {

                mInterstitialAdLoaded = mInterstitialAd;
                if (isFacebookFailed) {
                    showGoogleInterstitial(mInterstitialAdLoaded);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Neither show helper checks whether the ad is loaded; in the shown code they are called from
     * onAdLoaded callbacks.
     */
    public void showFacebookInterstitial(InterstitialAd interstitialAd) {
        interstitialAd.show();
    }

    public void showGoogleInterstitial(com.google.android.gms.ads.InterstitialAd interstitialAd) {
        interstitialAd.show();
    }

    private static final String ACTION_COUNT_PREF_KEY = "ACTION_COUNT_PREF_KEY";
    private static final String FORCE_SHOW_PREF_KEY = "FORCE_SHOW_PREF_KEY";

    /**
     * Returns true only when it calls show on a cached ad, and every call while ads are enabled
     * increments the action count. Example with the fallback threshold of 6: calls one to five
     * return false; the sixth shows a loaded ad and resets the count to 0, or, if no ad is ready,
     * sets the force flag and starts a load so that a later call shows the ad once it has loaded.
     */
    public boolean showInterstitialAd(Context context, InterstitialAdListener facebookInterstitialAdListener,
                                      com.google.android.gms.ads.AdListener adMobInterstitialAdListener) {
        if (isInterstitialEnabled(context)) {
            incrementActionCount(context);
            contextWeakReference = new WeakReference<>(context);

            if (getInterstitialMode(context) == 1) {
                if (shouldShowInterstitial(context)) {
                    if (interstitialLoadedAd != null && interstitialLoadedAd.isAdLoaded()) {
                        saveActionCount(context, 0);
                        setForceShowEnabled(context, false);
                        if (facebookInterstitialAdListener != null) {
                            // A caller-supplied listener replaces the default one, so reloading
                            // after dismissal then becomes the caller's job.
                            interstitialLoadedAd.setAdListener(facebookInterstitialAdListener);
                        } else {
                            //basic listener
                            interstitialLoadedAd.setAdListener(new InterstitialAdListener() {
                                @Override
                                public void onInterstitialDisplayed(Ad ad) {
                                }

                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    // Preloads the next Facebook ad after this one closes, without
                                    // showing it.
                                    loadCpmInterstitialAd(false);
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                    // An error at this stage switches to Google with show-on-load.
                                    loadGoogleInterstitialAd(true);
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {

                                }

                                @Override
                                public void onAdClicked(Ad ad) {

                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {

                                }
                            });
                        }
                        interstitialLoadedAd.show();
                        return true;
                    } else {
                        // Persisted so that the next call shows an ad if one has loaded by then,
                        // whatever the count.
                        setForceShowEnabled(context, true);
                        loadCpmInterstitialAd(false);
                    }

                }
            } else if (getInterstitialMode(context) == 2) {
                if (shouldShowInterstitial(context)) {
                    if (mInterstitialAdLoaded != null && mInterstitialAdLoaded.isLoaded()) {
                        saveActionCount(context, 0);
                        setForceShowEnabled(context, false);
                        if (adMobInterstitialAdListener != null) {
                            mInterstitialAdLoaded.setAdListener(adMobInterstitialAdListener);
                        } else {
                            mInterstitialAdLoaded.setAdListener(new com.google.android.gms.ads.AdListener() {

                                @Override
                                public void onAdClosed() {
                                    // Preloads the next Google ad after this one closes, without
                                    // showing it.
                                    loadGoogleInterstitialAd(false);
                                }

                                @Override
                                public void onAdFailedToLoad(int i) {
                                    // A failure at this stage switches to Facebook with
                                    // show-on-load.
                                    loadCpmInterstitialAd(true);
                                }

                                @Override
                                public void onAdLeftApplication() {
                                    super.onAdLeftApplication();
                                }

                                @Override
                                public void onAdOpened() {
                                    super.onAdOpened();
                                }

                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                }
                            });

                        }
                        mInterstitialAdLoaded.show();
                        return true;
                    } else {
                        setForceShowEnabled(context, true);
                        loadGoogleInterstitialAd(false);
                    }
                }

            }
        }


        return false;
    }


    /**
     * Returns null when no application instance is available, which makes both load methods return
     * without loading.
     */
    private Context getAppContext() {
        ScorpApplication scorpApplication = null;
        scorpApplication = ScorpApplication.getInstance();
        if (scorpApplication != null) {
            return scorpApplication.getAppContext();
        } else {
            return null;
        }
    }

    private void incrementActionCount(Context context) {
        saveActionCount(context, getActionCount(context) + 1);
    }

    /**
     * commit writes synchronously on the calling thread; every ad preference is kept in the
     * "SCORP_APP" file.
     */
    private void saveActionCount(Context context, int actionCount) {
        context.getSharedPreferences("SCORP_APP", Context.MODE_PRIVATE).edit()
                .putInt(ACTION_COUNT_PREF_KEY, actionCount).commit();
    }

    private int getActionCount(Context context) {
        return context.getSharedPreferences("SCORP_APP", Context.MODE_PRIVATE)
                .getInt(ACTION_COUNT_PREF_KEY, 0);
    }

    private boolean isForceShowEnabled(Context context) {
        return context.getSharedPreferences("SCORP_APP", Context.MODE_PRIVATE)
                .getBoolean(FORCE_SHOW_PREF_KEY, false);
    }

    private void setForceShowEnabled(Context context, boolean isForceShowEnabled) {
        context.getSharedPreferences("SCORP_APP", Context.MODE_PRIVATE).edit()
                .putBoolean(FORCE_SHOW_PREF_KEY, isForceShowEnabled).commit();
    }

    /**
     * True when an earlier attempt found no ad ready, or when the action count has reached the
     * threshold.
     */
    private boolean shouldShowInterstitial(Context context) {
        return isForceShowEnabled(context) ||
                getActionCount(context) >= getBackPressCountThreshold(context);
    }

    /**
     * Any exception, including a null welcome response or missing settings, falls back to a
     * threshold of 6 actions.
     */
    private int getBackPressCountThreshold(Context context) {

        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(context);
        try {
            return welcomeResponse.settings.extra_options.ads.conversation_interstitial_ad_show_back_press_count;
        } catch (Exception e) {
            return 6;
        }
    }

    /**
     * Any non-zero mode counts as enabled, including values other than 1 and 2, for which
     * showInterstitialAd only increments the count.
     */
    private boolean isInterstitialEnabled(Context context) {
        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(context);
        if (welcomeResponse == null ||
                welcomeResponse.settings == null ||
                welcomeResponse.settings.extra_options == null || welcomeResponse.settings.extra_options.ads == null)
            return false;
        try {
            return welcomeResponse.settings.extra_options.ads.interstitial_mode != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps the configured mode to 0, 1 or 2; missing settings and any other value give 0.
     */
    private int getInterstitialMode(Context context) {

        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(context);
        if (welcomeResponse == null ||
                welcomeResponse.settings == null ||
                welcomeResponse.settings.extra_options == null || welcomeResponse.settings.extra_options.ads == null) {
            return 0;
        }

        try {
            if (welcomeResponse.settings.extra_options.ads.interstitial_mode == 1) {
                return 1;
            } else if (welcomeResponse.settings.extra_options.ads.interstitial_mode == 2) {
                return 2;
            } else if (welcomeResponse.settings.extra_options.ads.interstitial_mode == 0) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
