/*
 * Holds one process-wide object that keeps app state in memory and in SharedPreferences, and feeds
 * Facebook native ads to the rest of the app. The ad path has two stages: loadNativeAds first
 * fetches a single NativeAd, and getNextNativeAd hands it out and then switches to a batch
 * NativeAdsManager. Registered listeners hear of every load and error from whichever stage is
 * active. The batch size and refetch period are read from the WelcomeResponse cached by
 * saveWelcomeResponse, with a fallback of 1. Most other members are getters and setters that store
 * values, or Gson JSON, under keys in one preference file, plus in-memory lists of conversation
 * ids.
 */
package com.lordavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageButton;

import com.shehabic.droppy.DroppyMenuPopup;
import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaViewVideoRenderer;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.adapters.FeedAdapter;
import com.lordavex.storage.PreferenceStore;
import com.lordavex.network.responsemodels.ClientVariables;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.network.responsemodels.cashoutdata.CashoutData;
import com.lordavex.network.responsemodels.conversation.Packet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Scorp {

    /**
     * Name of the private preference file that most getters and setters here use; the token and
     * user agent go through PreferenceStore instead, and the post-create tooltip flag lives in a
     * file of its own.
     */
    public static final String SCORP_SHARED_PREF_KEY = "SCORP_APP";
    /** Signature permission that a sender must hold to reach the app's own receivers. */
    public static final String BROADCAST_PERMISSION = "com.lordavex.permission.APP_BROADCAST";
    public static final boolean IS_NATIVE_AD_FOR_POSTS_ENABLED = true;
    private static final String KEY_LAST_CAMERA_TEST_RESULT = "SC_LAST_CAMERA_TEST_RESULT";
    private static final String KEY_LAST_CAMERA_TEST_VERSION = "SC_LAST_CAMERA_TEST_VERSION";
    private static final String TOKEN_KEY = "token";
    private static final String USER_AGENT_KEY = "userAgent";
    private static final String SHSG_KEY = "SHSG_KEY";
    private static final String INFORMATIVE_SCREEN = "INFORMATIVE_SCREEN";
    private static final String USERID_KEY = "userID";
    private static final String FIRST_INSTALL_KEY = "SC_FIRST_INSTALL";
    private static final String BADGE_KEY = "SC_BADGE";
    private static final String CONVERSATION_BADGE_KEY = "SC_CONVERSATION_BADGE";
    private static final String ME_KEY = "SC_ME";
    private static final String UUID_KEY = "SC_UUID";
    private static final String WELCOME_KEY = "SC_WELCOME";
    private static final String CLIENT_VARIABLES = "SC_CLIENT_VARIABLES";
    private static final String APPSEE_RECORDED_KEY = "SC_APPSEE_RECORDED";
    /**
     * Size limit in bytes: 15 × 1024 × 1024 = 15,728,640, i.e. 15 MiB.
     */
    public static final int PICASSO_MAX_CACHE_SIZE = 15 * 1024 * 1024;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; the product already fits in an int, so the cast changes
     * nothing.
     */
    public static final int PICASSO_MAX_DISK_CACHE_SIZE = (int) (50 * 1024 * 1024);
    private static final String DECIDE_ANONYMOUS_MESSAGES = "DECIDE_ANONYMOUS_MESSAGES";
    private static final String CONVERSATION_BLOCK_COUNT = "CONVERSATION_BLOCK_COUNT";
    private static final String FEEDSETTINGS_KEY = "SC_FEEDSETTINGS";
    private static final String VIDEO_ICONS_SHOWN = "SC_VIDEO_ICONS_SHOWN";
    private static final String KEY_POST_CREATE_TOOLTIP = "KEY_POST_CREATE_TOOLTIP";
    private static final String SHUFFLE_INFO_BOOLEAN = "SHUFFLE_INFO_BOOLEAN";
    private static final String SHUFFLE_INFO_COUNT = "SHUFFLE_INFO_COUNT";
    private static final String SHUFFLE_INFO_TOOLTIP = "SHUFFLE_INFO_TOOLTIP";
    private static final String FIRST_VIDEO_KEY = "SC_FIRST_VIDEO";
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static Scorp ourInstance = new Scorp();

    /**
     * Like the other conversation collections below, this is created lazily by its add or clear
     * method, so its getter returns null until one of those has run.
     */
    private ArrayList<String> deletedConversations;

    private HashMap<String, Packet> unAddedConversationPacketHashMap;

    private ArrayList<String> blockedConversations;
    private ArrayList<String> unBlockedConversations;

    public boolean signUpLoggingActive;
    public boolean fromSignUp;

    /**
     * Every listener here receives the load and error events of whichever ad source is active; the
     * list is created lazily by add, remove or loadNativeAds.
     */
    private ArrayList<NativeAdsManager.Listener> nativeAdsListeners;
    private NativeAdsManager nativeAdsManager;
    private MediaViewVideoRenderer currentPlayingNativeVideoAd;
    private ImageButton nativeAdVideoVolumeButton;

    private String uuid;
    public String filePostPath = "/compressed.mp4";
    public boolean isUploading;
    public boolean isFirstInstall;
    public Bitmap userProfile;
    public int topicId;
    public FeedAdapter.FeedType feedType;
    public FeedResponse videoPosts;
    public int feedId;
    public int feedOpenMethod;
    public int feedCloseMethod;
    public DroppyMenuPopup droppyMenu;
    public boolean isSavingVideo;
    public int filterToBeAppliedToPost = 0;
    public Uri deepLinkUri;
    public boolean followed_users_have_posts;
    public FeedAdapter.FeedType from;
    public int userId;
    private int shsg = 1;

    public int isFeedFinal = 0;
    /**
     * -1 means the first-install flag has not yet been read from preferences; after the first read
     * it is 1 and the isFirstInstall field serves as the cached value.
     */
    public int firstInstallSetted = -1;
    public String discoverDeepLink = null;
    /**
     * Counts impressions logged by ads that this class handed out; getNextNativeAd uses it to
     * decide when to refetch a batch.
     */
    private int showedNativeAdCount = 0;
    /**
     * True until getNextNativeAd has handed out the single first ad and found a context; it
     * selects which branch of loadNativeAds and getNextNativeAd runs.
     */
    private boolean isFirstTimeForNative = true;
    private NativeAd firstTimeNativeAd;
    public boolean recordSignUpEvents;
    public boolean shouldUpdateProfile = false;
    public int externalAudioId;
    private CashoutData cashoutData;

    /**
     * Private constructor for singleton pattern .
     */
    private Scorp() {
    }

    /**
     * Returns the singleton instance.
     */
    public static Scorp getInstance() {
        return ourInstance;
    }

    /**
     * There is no duplicate check, so a listener added twice is notified twice per event.
     */
    public void addNativeAdsListener(NativeAdsManager.Listener nativeAdsListener) {
        if (nativeAdsListeners == null) {
            nativeAdsListeners = new ArrayList<>();
        }
        nativeAdsListeners.add(nativeAdsListener);
    }

    /**
     * Removes only the first equal entry; the list is created here only so that remove never runs
     * on null.
     */
    public void removeNativeAdsListener(NativeAdsManager.Listener nativeAdsListener) {
        if (nativeAdsListeners == null) {
            nativeAdsListeners = new ArrayList<>();
        }
        nativeAdsListeners.remove(nativeAdsListener);
    }

    /**
     * Starts an ad fetch for the current stage and schedules a check that calls this method again
     * if nothing has loaded by then. Before the first ad is handed out, it loads one NativeAd;
     * afterwards it builds a new NativeAdsManager for a batch, replacing any earlier one.
     */
    public void loadNativeAds(final Context context) {

        if (nativeAdsListeners == null) {
            nativeAdsListeners = new ArrayList<>();
        }

        if (isFirstTimeForNative) {
            firstTimeNativeAd = new NativeAd(context, "YOUR_FB_NATIVE_AD_PLACEMENT_ID");
            firstTimeNativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {

                    LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                    // The listener list is read when the event arrives, so listeners added after
                    // loadNativeAds was called are still notified.
                    for (NativeAdsManager.Listener listener : nativeAdsListeners) {
                        listener.onAdError(adError);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    for (NativeAdsManager.Listener listener : nativeAdsListeners) {
                        listener.onAdsLoaded();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    LogManager.getInstance().logDebug("onLoggingImpressi", "FirstTime" + ad.toString());
                    // Impressions of the first ad also count toward the refetch period that
                    // getNextNativeAd checks later.
                    showedNativeAdCount++;

                }

            });
            firstTimeNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

            // retry after two minutes if the first ad has not loaded yet
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Handler binds to the looper of the thread that called loadNativeAds, so
                    // that thread must have one. When the timer fires, the current activity is
                    // looked up again rather than reusing the earlier context.
                    ScorpApplication scorpApplication = ScorpApplication.getInstance();
                    Activity activity = null;
                    if (scorpApplication != null) {
                        activity = scorpApplication.getCurrentActivity();
                    }

                    // The retry runs only while the first ad is still not loaded and an activity
                    // is showing. The flag is still set at that point, so the call builds a fresh
                    // single ad and schedules another check.
                    if (firstTimeNativeAd != null && !firstTimeNativeAd.isAdLoaded() && activity != null) {
                        loadNativeAds(activity);
                    }
                }
            }, 120000);
        } else {
            // The batch size comes from the cached welcome settings and is 1 when they are missing
            // or zero.
            nativeAdsManager = new NativeAdsManager(context, "YOUR_FB_NATIVE_AD_PLACEMENT_ID", getNativeAdsBatchSize());
            nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    for (NativeAdsManager.Listener listener : nativeAdsListeners) {
                        listener.onAdsLoaded();
                    }
                }

                @Override
                public void onAdError(AdError adError) {
                    LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                    for (NativeAdsManager.Listener listener : nativeAdsListeners) {
                        listener.onAdError(adError);
                    }
                }
            });
            nativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScorpApplication scorpApplication = ScorpApplication.getInstance();
                    Activity activity = null;
                    if (scorpApplication != null) {
                        activity = scorpApplication.getCurrentActivity();
                    }

                    // The retry works the same way as in the first-time branch, but it tests the
                    // batch manager; once the first ad has been handed out, every retry builds a
                    // new manager.
                    if (nativeAdsManager != null && !nativeAdsManager.isLoaded() && activity != null) {
                        loadNativeAds(activity);
                    }
                }
            }, 120000);
        }

    }

    /**
     * Returns an ad ready to show, or null. In first-time mode it returns the single ad once
     * loaded and, if a context can be found, switches to batch mode and starts the batch fetch. In
     * batch mode it takes the manager's next ad and may trigger a refetch. Until the batch is
     * loaded, it falls back to the first ad, which may already have been shown.
     */
    public NativeAd getNextNativeAd() {
        if (isFirstTimeForNative) {
            if (firstTimeNativeAd != null && firstTimeNativeAd.isAdLoaded()) {
                Context context = FacebookSdk.getApplicationContext();
                if (context == null) {
                    ScorpApplication scorpApplication = ScorpApplication.getInstance();
                    if (scorpApplication != null) {
                        context = scorpApplication.getCurrentActivity();
                    }
                }

                if (context != null) {
                    // The flag flips only when a context was found; otherwise the method stays in
                    // first-time mode and returns the same first ad on later calls.
                    isFirstTimeForNative = false;
                    loadNativeAds(context);
                }

                return firstTimeNativeAd;
            } else {
                return null;
            }
        } else {
            if (nativeAdsManager != null && nativeAdsManager.isLoaded()) {
                NativeAd ad = nativeAdsManager.nextNativeAd();
                // Each batch ad gets its own listener so that its impressions advance
                // showedNativeAdCount.
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        showedNativeAdCount++;
                        LogManager.getInstance().logDebug("onLoggingImpressi", ad.toString());

                    }
                });

                // The batch is refetched when the impression count is a nonzero multiple of the
                // period. For example, with period 3 it reloads when the count is 3, 6 or 9, and
                // does nothing at 0, 1, 2 or 4.
                if (showedNativeAdCount != 0 && showedNativeAdCount % getNativeAdsRequestPeriod() == 0) {
                    nativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
                }
                return ad;
            } else {
                // This is the already-used first ad, returned while the batch is missing or still
                // loading.
                return firstTimeNativeAd;
            }
        }
    }

    /**
     * True if either stage has an ad ready, even when getNextNativeAd would fall back to the first
     * ad.
     */
    public boolean hasNativeAdLoaded() {
        return (firstTimeNativeAd != null && firstTimeNativeAd.isAdLoaded()) || (nativeAdsManager != null && nativeAdsManager.isLoaded());
    }

    /**
     * Only one renderer and button pair is kept; a new call replaces the earlier pair, and
     * muteNativeAdVideo acts on the latest one.
     */
    public void setNativeAdVideoPlayer(MediaViewVideoRenderer mediaViewVideoRenderer, ImageButton button) {
        currentPlayingNativeVideoAd = mediaViewVideoRenderer;
        nativeAdVideoVolumeButton = button;
    }

    /**
     * Mutes the registered ad video and switches its button to the muted icon. The volume is set
     * before any context lookup, so the video is muted even when no context can be found and the
     * icon stays unchanged.
     */
    public void muteNativeAdVideo(Context context) {


        if (currentPlayingNativeVideoAd != null) {
            try {
                // An IllegalStateException from the renderer is swallowed so that the icon update
                // below still runs.
                currentPlayingNativeVideoAd.setVolume(0.0f);
            } catch (IllegalStateException e) {
                // ignore
            }
        }

        if (nativeAdVideoVolumeButton != null) {
            if (context == null) {
                ScorpApplication application = ScorpApplication.getInstance();
                if (application != null) {
                    context = application.getCurrentActivity();
                    if (context == null) {
                        return;
                    }
                } else {
                    return;
                }
            }

            // With a null context, the current activity supplies the resources; if there is none,
            // the method returns above and the icon is left as it was.
            nativeAdVideoVolumeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume_off));
        }
    }

    /**
     * Reads the batch size from the cached welcome response, using the SDK's application context
     * or else the current activity. It falls back to 1 when there is no context, no cached
     * response, a zero value, or any exception.
     */
    private int getNativeAdsBatchSize() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            ScorpApplication scorpApplication = ScorpApplication.getInstance();
            if (scorpApplication != null) {
                context = scorpApplication.getCurrentActivity();
            }
        }

        if (context != null) {

            WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(context);

            if (welcomeResponse != null) {
                try {
                    // Any null object along this chain throws, and the catch below turns that into
                    // 1.
                    int size = welcomeResponse.settings.extra_options.ads.native_ads_feed_batch_size;
                    if (size != 0) {
                        return size;
                    } else {
                        return 1;
                    }
                } catch (Exception e) {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Same lookup and fallbacks as the batch size. The result is used as a divisor in
     * getNextNativeAd, so the fallback of 1 for zero also keeps that modulo from dividing by zero.
     */
    private int getNativeAdsRequestPeriod() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            ScorpApplication scorpApplication = ScorpApplication.getInstance();
            if (scorpApplication != null) {
                context = scorpApplication.getCurrentActivity();
            }
        }
        if (context != null) {
            WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(context);

            if (welcomeResponse != null) {
                try {
                    int period = welcomeResponse.settings.extra_options.ads.native_ads_feed_request_period;
                    if (period != 0) {
                        return period;
                    } else {
                        return 1;
                    }
                } catch (Exception e) {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Goes through PreferenceStore rather than the preference file used elsewhere, and is null
     * when no token was stored.
     */
    public String getToken(Context context) {
        return new PreferenceStore(context).getString(TOKEN_KEY, null);
    }

    public void setToken(Context context, String token) {
        // commit writes synchronously, so a getToken call right after this one sees the new value.
        new PreferenceStore(context).editor().putString(TOKEN_KEY, token).commit();
    }

    /**
     * The signed-in user's session token, or null when nobody is signed in: never logged in, or
     * logged out (logout clears the token).
     */
    public String getCurrentUser(Context context) {
        return getToken(context);
    }

    public String getUserAgent(Context context) {
        return new PreferenceStore(context).getString(USER_AGENT_KEY, null);
    }

    /**
     * Reads preferences only on the first call and serves the cached field afterwards; with the
     * key absent it returns true.
     */
    public boolean isFirstInstall(Context context) {
        if (firstInstallSetted == -1) {
            isFirstInstall = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getBoolean(FIRST_INSTALL_KEY, true);
            firstInstallSetted = 1;
            return isFirstInstall;
        } else {
            return isFirstInstall;
        }
    }

    /**
     * Updates both the stored value and the cached field, so isFirstInstall stays consistent
     * whether or not it has been called yet.
     */
    public void setFirstInstall(Context context, boolean isFirstInstall) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putBoolean(FIRST_INSTALL_KEY, isFirstInstall).commit();
        this.isFirstInstall = isFirstInstall;
    }

    /**
     * Returns 1 when nothing has been stored; the instance field of the same name is not read or
     * written here.
     */
    public int getShsg(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(SHSG_KEY, 1);
    }

    public void setShsg(Context context, int shsg) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putInt(SHSG_KEY, shsg).commit();
    }

    public int getInformativeScreen(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(INFORMATIVE_SCREEN, 1);
    }

    public void setInformativeScreen(Context context, int index) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putInt(INFORMATIVE_SCREEN, index).commit();
    }

    /**
     * Returns 0 when no user id has been saved.
     */
    public int getSavedUserId(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(USERID_KEY, 0);
    }

    public void setSavedUserId(Context context, int userID) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putInt(USERID_KEY, userID).commit();
    }

    public int getBadgeCount(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(BADGE_KEY, 0);
    }

    /**
     * The launcher badge is set through ShortcutBadger with the Facebook SDK's application
     * context; any failure there is only printed, and the count is still saved.
     */
    public void setBadgeCount(Context context, int count) {
        try {
            ShortcutBadger.applyCount(FacebookSdk.getApplicationContext(), count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putInt(BADGE_KEY, count).commit();
    }

    public int getConversationBadgeCount(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(CONVERSATION_BADGE_KEY, 0);
    }

    public void setConversationBadgeCount(Context context, int count) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putInt(CONVERSATION_BADGE_KEY, count).commit();
    }

    /**
     * Returns the stored id, or creates a random UUID, stores it and returns it, so every later
     * call returns the same value until clearUuid runs.
     */
    public String getUuid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        uuid = sharedPreferences.getString(UUID_KEY, null);
        if (uuid == null)  {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(UUID_KEY, uuid).commit();
            return uuid;
        } else {
            return uuid;
        }
    }

    public void clearUuid(Context context) {
        // Storing null through the editor removes the key, so the next getUuid generates a new id.
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putString(UUID_KEY, null).commit();
    }

    /**
     * Unlike getUuid, this never creates an id and returns null when none is stored.
     */
    public String readStoredUuid(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getString(UUID_KEY, null);
    }

    /**
     * Stores the whole response as Gson JSON; getWelcomeResponse reads it back, and the ad batch
     * size and period are read from it.
     */
    public void saveWelcomeResponse(WelcomeResponse response, Context context) {
        String json = new GsonBuilder()
                .create()
                .toJson(response);

        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putString(WELCOME_KEY, json).commit();
    }

    public WelcomeResponse getWelcomeResponse(Context context) {
        String json = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getString(WELCOME_KEY, null);
        // With nothing stored, json is null and Gson returns null, so callers must handle a null
        // response.
        WelcomeResponse welcomeResponse = new GsonBuilder()
                .create().fromJson(json, WelcomeResponse.class);
        return welcomeResponse;
    }

    /**
     * Same JSON round trip as the welcome response, under its own key; getClientVariables returns
     * null when nothing was saved.
     */
    public void saveClientVariables(ClientVariables.Variables response, Context context) {
        String json = new GsonBuilder()
                .create()
                .toJson(response);

        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putString(CLIENT_VARIABLES, json).commit();
    }

    public ClientVariables.Variables getClientVariables(Context context) {
        String json = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getString(CLIENT_VARIABLES, null);
        ClientVariables.Variables welcomeResponse = new GsonBuilder()
                .create().fromJson(json, ClientVariables.Variables.class);
        return welcomeResponse;
    }

    /**
     * Returns null when the context is null or no profile has been stored.
     */
    public Profile getProfile(Context context) {

        if (context != null) {
            String meText = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getString(ME_KEY, null);
            Profile me = new GsonBuilder()
                    .create()
                    .fromJson(meText, Profile.class);
            return me;
        }
        return null;
    }

    public void saveProfile(Profile profile, Context context) {
        String json = new GsonBuilder()
                .create()
                .toJson(profile);
        if (context != null) {
            context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putString(ME_KEY, json).commit();

            // This runs after the commit, so it sees the newly stored profile; with a null context
            // nothing is saved or updated.
            AnalyticsHelper.getInstance().setAppseeUserId(context);
        }
    }

    /**
     * Returns the feed list from the given welcome response and caches it. If reading it throws,
     * for example because the response or a nested field is null, it uses the cached list. With no
     * feeds, or no cache, it returns one default feed with id 1 and the following-tab label.
     */
    public List<WelcomeResponse.FeedSetting> getFeedSettings(final Context context, final WelcomeResponse welcomeResponse) {
        if (context != null) {
            try {
                // The null-feeds case returns the default without touching the cache, so an older
                // cached list stays in place.
                if (welcomeResponse.settings.feed_settings.feeds != null) {

                    List<WelcomeResponse.FeedSetting> liste = welcomeResponse.settings.feed_settings.feeds;
                    saveFeedSettings(liste, context);
                    return liste;
                } else {
                    return new ArrayList<WelcomeResponse.FeedSetting>() {{
                        add(new WelcomeResponse.FeedSetting(1, context.getString(R.string.feed_following_tab)));
                    }};
                }
            } catch (Exception e) {
                // The cache is null when it was never saved, because Gson returns null for a null
                // string.
                List<WelcomeResponse.FeedSetting> cached_list = loadCachedFeedSettings(context);
                if (cached_list != null) {
                    return cached_list;
                } else {
                    return new ArrayList<WelcomeResponse.FeedSetting>() {{
                        add(new WelcomeResponse.FeedSetting(1, context.getString(R.string.feed_following_tab)));
                    }};
                }
            }
        } else {
            // Without a context the label cannot be read from resources, so an English literal is
            // used.
            return new ArrayList<WelcomeResponse.FeedSetting>() {{
                add(new WelcomeResponse.FeedSetting(1, "Following"));
            }};
        }
    }

    private void saveFeedSettings(List<WelcomeResponse.FeedSetting> feedSettings, Context context) {
        String feed_json_to_save = new GsonBuilder().create().toJson(feedSettings);
        // apply writes asynchronously, unlike the commit calls used by most setters here.
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putString(FEEDSETTINGS_KEY, feed_json_to_save).apply();
    }

    private List<WelcomeResponse.FeedSetting> loadCachedFeedSettings(Context context) {
        if (context != null) {
            String json = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getString(FEEDSETTINGS_KEY, null);
            // A TypeToken keeps the generic element type, so Gson builds FeedSetting objects
            // instead of untyped maps.
            Type type = new TypeToken<List<WelcomeResponse.FeedSetting>>() {
            }.getType();
            List<WelcomeResponse.FeedSetting> cached = new GsonBuilder().create().fromJson(json, type);
            return cached;
        } else {
            return null;
        }

    }

    public boolean isVideoIconsShown(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getBoolean(VIDEO_ICONS_SHOWN, false);
    }

    /**
     * Sets the flag to true only; no method here sets it back.
     */
    public void setVideoIconsShown(Context context) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putBoolean(VIDEO_ICONS_SHOWN, true).commit();
    }

    /**
     * The cashout screens' data as last loaded, kept in memory only; null until loaded.
     */
    public CashoutData getCashoutData() {
        return cashoutData;
    }

    /**
     * Kept in memory only, so the value is lost when the process ends.
     */
    public void setCashoutData(CashoutData cashoutData) {
        this.cashoutData = cashoutData;
    }

    public int[] getNumericTable() {
        // placeholder key table
        return new int[]{0};
    }

    /**
     * Kept in a preference file named after the key, not in the main file.
     */
    public void setPostCreateTooltipShown(Context context, Boolean value) {
        context.getSharedPreferences(KEY_POST_CREATE_TOOLTIP, Context.MODE_PRIVATE).edit().putBoolean(KEY_POST_CREATE_TOOLTIP, value).apply();
    }

    public boolean isPostCreateTooltipShown(Context context) {
        // Defaults to true, so the floating tooltip is shown until it is set to false once shown.
        return context.getSharedPreferences(KEY_POST_CREATE_TOOLTIP, Context.MODE_PRIVATE).getBoolean(KEY_POST_CREATE_TOOLTIP, true);
    }

    /**
     * A non-null shown value is stored as the enable flag first. While the flag is true, each call
     * adds 1 to the count, starting from -1 when none is stored. For example, the first enabled
     * call stores 0 and returns 0, and the next stores and returns 1. With the flag false, the
     * stored count, or 0, is returned unchanged.
     */
    public int updateShuffleInfoCount(Context context, Boolean shown) {
        SharedPreferences shuffle_shared_prefs = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE);


        if (shown != null) {
            shuffle_shared_prefs.edit().putBoolean(SHUFFLE_INFO_BOOLEAN, shown).commit();
        }

        Boolean start_count = shuffle_shared_prefs.getBoolean(SHUFFLE_INFO_BOOLEAN, false);

        if (start_count) {
            int count = shuffle_shared_prefs.getInt(SHUFFLE_INFO_COUNT, -1);
            shuffle_shared_prefs.edit().putInt(SHUFFLE_INFO_COUNT, count + 1).commit();
        }

        return shuffle_shared_prefs.getInt(SHUFFLE_INFO_COUNT, 0);
    }

    public boolean isShuffleInfoEnabled(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getBoolean(SHUFFLE_INFO_BOOLEAN, false);
    }

    public void setShuffleInfoTooltipShown(Context context, Boolean value) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putBoolean(SHUFFLE_INFO_TOOLTIP, value).apply();
    }

    public boolean isShuffleInfoTooltipShown(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getBoolean(SHUFFLE_INFO_TOOLTIP, false);
    }

    /**
     * Defaults to false when never set; apply makes the write asynchronous.
     */
    public void setDecideAnonymousMessages(Context context, Boolean value) {
        context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putBoolean(DECIDE_ANONYMOUS_MESSAGES, value).apply();
    }

    public boolean isDecideAnonymousMessages(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getBoolean(DECIDE_ANONYMOUS_MESSAGES, false);
    }

    /**
     * The read and the write are separate steps, so two calls at the same moment can both read the
     * same previous count.
     */
    public void incrementConversationBlockCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        int prevCount = getConversationBlockCount(context);
        sharedPreferences.edit().putInt(CONVERSATION_BLOCK_COUNT, prevCount + 1).commit();
    }

    public int getConversationBlockCount(Context context) {
        return context.getSharedPreferences(SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(CONVERSATION_BLOCK_COUNT, 0);
    }

    /**
     * Returns the live list, which is null before the first add or clear, so callers must check
     * for null.
     */
    public ArrayList<String> getDeletedConversations() {
        return deletedConversations;
    }

    public void addDeletedConversation(String id) {
        if (deletedConversations == null) {
            deletedConversations = new ArrayList<>();
        }
        deletedConversations.add(id);
    }

    public void clearDeletedConversations() {
        if (deletedConversations == null) {
            deletedConversations = new ArrayList<>();
        }
        deletedConversations.clear();
    }

    /**
     * Returns the live map, which is null until the first put or clear.
     */
    public HashMap<String, Packet> getUnAddedConversationPacketMap() {
        return unAddedConversationPacketHashMap;
    }

    /**
     * A second packet for the same conversation id replaces the first one.
     */
    public void putUnAddedConversationPacket(String conversationID, Packet packet) {
        if (unAddedConversationPacketHashMap == null) {
            unAddedConversationPacketHashMap = new HashMap<>();
        }
        unAddedConversationPacketHashMap.put(conversationID, packet);
    }

    public void clearUnAddedConversationPackets() {
        if (unAddedConversationPacketHashMap == null) {
            unAddedConversationPacketHashMap = new HashMap<>();
        }
        unAddedConversationPacketHashMap.clear();
    }

    public ArrayList<String> getBlockedConversations() {
        return blockedConversations;
    }

    /**
     * Removes only the first matching id; because addBlockedConversation allows duplicates, copies
     * of the same id can remain.
     */
    public void removeBlockedConversation(String id) {
        if (blockedConversations != null) {
            for (int i = 0; i < blockedConversations.size(); i++) {
                String pack = blockedConversations.get(i);
                if (pack.equals(id)) {
                    blockedConversations.remove(pack);
                    return;
                }
            }
        } else {
            return;
        }
    }

    /**
     * There is no duplicate check, so the same id can be added more than once.
     */
    public void addBlockedConversation(String id) {
        if (blockedConversations == null) {
            blockedConversations = new ArrayList<>();
        }
        blockedConversations.add(id);
    }

    public void clearBlockedConversations() {
        if (blockedConversations == null) {
            blockedConversations = new ArrayList<>();
        }
        blockedConversations.clear();
    }

    public ArrayList<String> getUnBlockedConversations() {
        return unBlockedConversations;
    }

    /**
     * Removes only the first matching id, the same way removeBlockedConversation does.
     */
    public void removeUnBlockedConversation(String id) {
        if (unBlockedConversations != null) {
            for (int i = 0; i < unBlockedConversations.size(); i++) {
                String pack = unBlockedConversations.get(i);
                if (pack.equals(id)) {
                    unBlockedConversations.remove(pack);
                    return;
                }
            }
        } else {
            return;
        }
    }

    /**
     * There is no duplicate check, and the list is created on first use.
     */
    public void addUnBlockedConversation(String id) {
        if (unBlockedConversations == null) {
            unBlockedConversations = new ArrayList<>();
        }
        unBlockedConversations.add(id);
    }

    public void clearUnBlockedConversations() {
        if (unBlockedConversations == null) {
            unBlockedConversations = new ArrayList<>();
        }
        unBlockedConversations.clear();
    }


}
