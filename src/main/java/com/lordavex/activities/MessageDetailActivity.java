/*
 * Runs one chat screen. onCreate takes either a userId with a "through" source or a conversationId
 * extra, then loads the conversation and its first page of packets, which go to the inner
 * PacketAdapter. New packets arrive by polling: scheduleChatRefresh posts fetchChatPackets after
 * the server's meta delay, and each finished fetch queues the next one while the screen is not
 * paused. Text goes out through ScorpApi and pictures through a Volley multipart upload, and both
 * results pass through handleSendResponse, which appends the returned packet. Block, report,
 * follow and delete change the shared conversation object and rebuild the overflow menu, while ads
 * are chosen from the welcome settings.
 */
package com.lordavex.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.shehabic.droppy.DroppyMenuPopup;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.lordavex.R;
import com.lordavex.network.RequestManager;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.WelcomeRequest;
import com.lordavex.network.responsemodels.GenericBooleanResponse;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.network.responsemodels.conversation.Conversation;
import com.lordavex.network.responsemodels.conversation.ConversationActionResponse;
import com.lordavex.network.responsemodels.conversation.ConversationChatPacketResponse;
import com.lordavex.network.responsemodels.conversation.ConversationInfoResponse;
import com.lordavex.network.responsemodels.conversation.MessagingPermission;
import com.lordavex.network.responsemodels.conversation.Packet;
import com.lordavex.network.responsemodels.conversation.SnapVideoMessage;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.InterstitialAdManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.SoftKeyboard;
import com.lordavex.utils.Utils;
import com.lordavex.views.CircleImageView;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared between callbacks lives in fields. conversation and chatMeta stay null until the
 * network callbacks fill them. Several fields are declared further down, next to the ad, receiver
 * and profile code that uses them.
 */
public class MessageDetailActivity extends BaseActivity {
    /**
     * Sent to the preview screen as the "imageSource" extra, read back in onActivityResult and
     * passed to uploadPicture, where it becomes the source query parameter of the upload URL.
     * SOURCE_GALLERY marks a picked image and SOURCE_CAMERA a camera shot.
     */
    public static int SOURCE_GALLERY = 1;
    public static int SOURCE_CAMERA = 2;
    /**
     * Static, so every instance of this activity shares one timer. onAdLoaded cancels whatever
     * timer exists before it starts its own, and onDestroy cancels and clears it, even when
     * another instance started it.
     */
    private static CountDownTimer nativeAdRefreshTimer;
    /**
     * Sent as the "snapInConversation" extra when a received snap picture or video is opened.
     * Nothing in this class assigns it, so those launches pass true.
     */
    private static boolean isSnapInConversation = true;
    /**
     * Request codes that onActivityResult tells apart: 90 for the image chooser, 92 for the camera
     * branch, and 91 for the preview screen, whose OK result starts the upload.
     */
    private static int REQUEST_PICK_IMAGE = 90;
    private static int REQUEST_CAMERA = 92;
    private static int REQUEST_PREVIEW = 91;
    private ImageButton moreOptionsButton;
    private DroppyMenuPopup moreMenu;
    private TextView anonymousBadge;
    private SoftKeyboard softKeyboard;
    /**
     * The snap broadcast, fetch and send paths each set this before they append, then recompute it
     * as whether the item count changed. A runnable posted 100 ms later reads it, so a duplicate
     * packet dropped by appendPackets causes no scroll. The value read is whichever path wrote it
     * last.
     */
    private boolean shouldScrollToBottom;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private AdView facebookBannerAd;
    private CircleImageView advertiserIcon;
    private TextView adTitleView;
    private LinearLayout adChoicesContainer;
    private ImageButton snapButton;
    private ProgressBar uploadProgressBar;
    private Button continueButton;
    private Conversation conversation;
    /**
     * Cursor from the last packet response, used both for polling and for paging. Its delay, in
     * seconds, sets when the next poll runs. While it is null, fetchChatPackets cancels the
     * refresh instead of making a request, so polling can only start once the first page has
     * arrived.
     */
    private ConversationChatPacketResponse.Meta chatMeta;
    /**
     * Stored only when the conversation response carried infoText, so that onResume can show the
     * same centered toast each time the screen comes back.
     */
    private ConversationInfoResponse.MiscData miscData;
    private RecyclerView messagesList;
    private PacketAdapter messageAdapter;
    private EditText messageInput;
    private ProgressBar sendProgressBar;
    private FloatingActionButton sendButton;
    private ImageButton sendPhotoButton;
    private LinearLayout snapTooltipLayout;
    private LinearLayout sendMessageLayout;
    /**
     * refreshHandler is null whenever no poll is queued. scheduleChatRefresh replaces both the
     * handler and the runnable, and cancelChatRefresh removes the runnable and clears the handler.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Lookup keys taken from the launching intent. Either targetUserId with throughSource is set,
     * or conversationId is, and all three are passed to getConversation.
     */
    private Integer targetUserId = null;
    private Integer throughSource = null;
    private String conversationId = null;
    /**
     * Set by a short tap on the input while the newest message is visible. It is consumed 400 ms
     * after the keyboard shows, when the list jumps back to the last item.
     */
    private Boolean scrollToBottomPending = false;
    /**
     * True between onPause and onResume. While it is set, the packet callbacks do not schedule
     * polls and the native-ad timer does not reload.
     */
    boolean paused = false;
    /**
     * pausedAt is stamped when a poll is scheduled, so elapsedSincePause holds how long that poll
     * had already waited when the screen paused. With a 10 s delay scheduled at t=0 and a pause at
     * t=4 s, it holds 4000, and the poll scheduled on resume is posted after 6000 ms.
     */
    private long pausedAt = 0;
    private long elapsedSincePause = 0;
    /**
     * The last decoded picture and its source. They are kept so that the retry dialogs can call
     * uploadPicture again with pendingImageSource. The success path of handleSendResponse and
     * every non-OK activity result reset them to null and -1.
     */
    private Bitmap pendingBitmap = null;
    private int pendingImageSource = -1;
    /**
     * Tracks whether sendPhotoButton is shown, so that typing hides it with one slide-out instead
     * of restarting the animation on every keystroke.
     */
    private Boolean snapButtonVisible = true;
    /**
     * Makes refreshBannerAds ask for the welcome settings at most once per activity instance. The
     * success callback calls refreshBannerAds again, and if the settings are still missing, no
     * second request is made.
     */
    private Boolean welcomeRequested = false;
    private Boolean isSnapUploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagedetail);
        // The userId extra wins when both keys are present. "through" is read with getInt, so a
        // missing value gives 0. Without either key the activity finishes before any view is set
        // up, so the later getExtras() calls only run for an intent that carries extras.
        if (getIntent().hasExtra("userId")) {
            targetUserId = getIntent().getExtras().getInt("userId");
            throughSource = getIntent().getExtras().getInt("through");
        } else if (getIntent().hasExtra("conversationId")) {
            conversationId = getIntent().getExtras().getString("conversationId");
        } else {
            finish();
            return;
        }
        // Order matters. setupToolbar reads "photo" and "userName" from the extras, and bindViews
        // must fill the view fields before loadConversation's callbacks touch them. The receivers
        // and ads come after the views exist.
        setupToolbar();
        bindViews();
        loadConversation();
        registerFollowBlockReceivers();
        refreshBannerAds();
        registerSnapReceivers();
        // Asks the shared manager for an interstitial each time this screen opens, with no
        // callbacks passed.
        InterstitialAdManager.getInstance(this).showInterstitialAd(this, null, null);
    }

    /**
     * Registers two in-app receivers. snapProgressReceiver turns upload-state broadcasts into
     * progress-bar changes and appends the sent packet, and snapCaptureReceiver starts a snap
     * picture upload. onDestroy removes both through unregisterAllReceivers.
     */
    private void registerSnapReceivers() {
        snapProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without the progress bar the whole broadcast is ignored, including the packet
                // append in state 4.
                if (uploadProgressBar != null) {
                    // progress is a fraction that is scaled by 100 for the bar, so 0.42 shows as
                    // 42.
                    float progress = intent.getExtras().getFloat("progress");
                    int state = intent.getExtras().getInt("state");
                    // state 3 carries upload progress, 4 means the snap was sent, 5 that it failed
                    if (state == 1) {
                        isSnapUploading = true;
                        uploadProgressBar.setIndeterminate(true);
                        uploadProgressBar.setVisibility(View.VISIBLE);
                    } else if (state == 2) {
                        uploadProgressBar.setIndeterminate(false);
                        uploadProgressBar.setVisibility(View.VISIBLE);
                    } else if (state == 3) {
                        // The animated setProgress overload exists only from API 24 (N), so older
                        // devices jump straight to the value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uploadProgressBar.setProgress((int) (progress * 100), true);
                        } else {
                            uploadProgressBar.setProgress((int) (progress * 100));
                        }
                    } else if (state == 4) {
                        uploadProgressBar.setVisibility(View.GONE);
                        if (intent.hasExtra("packet")) {
                            // The sent packet travels inside the broadcast and is appended like a
                            // fetched one. isLoading is raised so that rebinding row 0 during the
                            // update cannot start loadOlderPackets.
                            final Packet packet = (Packet) intent.getExtras().getParcelable("packet");
                            if (messageAdapter != null) {
                                messageAdapter.isLoading = true;
                                shouldScrollToBottom = true;
                                int oldCount = messageAdapter.getItemCount();
                                messageAdapter.appendPackets(new ArrayList<Packet>() {{
                                    add(packet);
                                }});
                                int newCount = messageAdapter.getItemCount();
                                // If a poll already added this packet id, appendPackets drops it,
                                // the count stays the same and the list does not scroll.
                                shouldScrollToBottom = (newCount != oldCount);
                                messageAdapter.notifyDataSetChanged();
                                // The 100 ms delay lets the RecyclerView lay out the new row
                                // before scrolling to it. isLoading is lowered only after that.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (shouldScrollToBottom) {
                                            messagesList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                                        }
                                        messageAdapter.isLoading = false;
                                    }
                                }, 100);
                            }
                        }
                        // A fetch follows even when the broadcast carried no packet. It picks up
                        // any other new packets and queues the next poll.
                        fetchChatPackets(false);
                        isSnapUploading = false;
                        // The success event is logged on state 4 and the failure event on state 5;
                        // the other states log nothing.
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this,
                                AnalyticsHelper.LogDestination.FIREBASE,
                                AnalyticsHelper.ANALYTIC_CONVERSATION_SNAP_VIDEO_SENT_SUCCESS, null);
                    } else if (state == 5) {
                        uploadProgressBar.setVisibility(View.GONE);
                        isSnapUploading = false;
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this,
                                AnalyticsHelper.LogDestination.FIREBASE,
                                AnalyticsHelper.ANALYTIC_CONVERSATION_SNAP_VIDEO_SENT_FAILED, null);
                    }
                }
            }
        };
        // Paired with unregisterSnapReceivers, which onDestroy reaches. registerAppReceiver picks
        // the registration form that fits the device's API level.
        registerAppReceiver(snapProgressReceiver, new IntentFilter("sendSnapMediaService"));

        snapCaptureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra gives the image source. uploadPicture reads the captured image from
                // the private file bitmap.jpeg and sends it as a snap.
                uploadPicture(intent.getExtras().getInt("imageSource"), true);
            }
        };
        registerAppReceiver(snapCaptureReceiver, new IntentFilter("sendSnapPictureCapture"));
    }

    /**
     * From API 33 the exported flag is passed; RECEIVER_NOT_EXPORTED accepts only broadcasts from
     * within this app. Older versions ask the sender for the app's signature permission.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, Scorp.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Each unregister sits in its own try block. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and this way that failure
     * cannot stop the other receiver from being removed.
     */
    private void unregisterSnapReceivers() {
        try {
            if (snapProgressReceiver != null) unregisterReceiver(snapProgressReceiver);
        } catch (Exception ignore) {
        }
        try {
            if (snapCaptureReceiver != null)
                unregisterReceiver(snapCaptureReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * Chooses the conversation banner from the welcome settings. conversation_detail_banner 1
     * turns it on, then banner type 0 loads the standard banner and type 1 the native ad; any
     * other value loads neither. Missing settings trigger a single welcome request, whose success
     * callback calls this method again.
     */
    private void refreshBannerAds() {
        Scorp scorp = Scorp.getInstance();
        // The welcome callback can come back after the screen started closing, so the null and
        // lifecycle checks keep ads from loading into a finishing activity.
        if (scorp != null && !isFinishing() && !isDestroyed()) {
            WelcomeResponse welcomeResponse = scorp.getWelcomeResponse(this);
            if (welcomeResponse == null || welcomeResponse.settings == null || welcomeResponse.settings.extra_options == null || welcomeResponse.settings.extra_options.ads == null) {
                if (!welcomeRequested) {
                    welcomeRequested = true;
                    ScorpApi scorpApi = new ScorpApi();
                    scorpApi.requestWelcome(this, new WelcomeRequest(), new ScorpApi.WelcomeListener() {
                        @Override
                        public void onWelcomeSuccess() {
                            refreshBannerAds();
                        }

                        // The retry and unauthorized outcomes do nothing, so the banner stays
                        // unloaded in those cases.
                        @Override
                        public void onWelcomeRetry() {

                        }

                        @Override
                        public void onWelcomeUnauthorized() {

                        }
                    });
                }
            } else {
                // Only the value 1 turns the banner on; the type value then picks which loader
                // runs.
                if (welcomeResponse.settings.extra_options.ads.conversation_detail_banner == 1) {
                    if (welcomeResponse.settings.extra_options.ads.conversation_detail_facebook_banner_type == 0) {
                        loadFacebookBanner(true);
                    } else if (welcomeResponse.settings.extra_options.ads.conversation_detail_facebook_banner_type == 1) {
                        loadNativeAd(true);
                    }
                }
            }
        }
    }

    /**
     * Fallback chain on errors: the primary placement, then the fallback placement, then
     * loadAdMobBanner, each step started from the previous ad's onError. The old AdView is
     * destroyed and the container emptied before the new view is added, so the container holds one
     * banner at a time.
     */
    private void loadFacebookBanner(final Boolean primary) {
        String placementId = primary ? "FB_BANNER_PLACEMENT_ID" : "FB_BANNER_FALLBACK_PLACEMENT_ID";
        if (facebookBannerAd != null) facebookBannerAd.destroy();
        facebookBannerAd = new AdView(this, placementId, AdSize.BANNER_HEIGHT_50);
        // bannerContainer is bound here rather than in bindViews, so it stays null until the first
        // banner load.
        bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
        bannerContainer.removeAllViews();
        bannerContainer.addView(facebookBannerAd);
        facebookBannerAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Any error hides the container; only a later onAdLoaded shows it again.
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.GONE);
                }
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                if (primary) {
                    loadFacebookBanner(false);
                }
                if (!primary) {
                    loadAdMobBanner();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.VISIBLE);
                }
                if (messagesList != null && messageAdapter != null) {
                    LinearLayoutManager llm = (LinearLayoutManager) messagesList.getLayoutManager();
                    // When the banner appears and shrinks the list, this keeps the newest message
                    // in view, but only if the user was already at the last item. A user reading
                    // older messages is not moved.
                    if (llm.findLastVisibleItemPosition() == messageAdapter.getItemCount() - 1) {
                        messagesList.scrollToPosition(messageAdapter.getItemCount() - 1);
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
        // The result comes back only through the listener above; nothing here waits for it.
        facebookBannerAd.loadAd();
    }

    private RelativeLayout nativeAdRoot;
    private LinearLayout nativeAdContainer;
    private LinearLayout nativeAdInnerLayout;
    private LinearLayout bannerContainer;
    private com.google.android.gms.ads.AdView adMobBanner;
    private Button blockButton;
    private Button reportButton;
    private LinearLayout initialActionsLayout;
    private BroadcastReceiver followStatusReceiver;
    private BroadcastReceiver blockStatusReceiver;
    private Button adCallToActionButton;
    private BroadcastReceiver snapProgressReceiver;
    private BroadcastReceiver snapCaptureReceiver;

    /**
     * The listener's other callbacks only call super. The AdMob view becomes visible only in
     * onAdLoaded, so a failed load leaves it as the layout defines it.
     */
    public void loadAdMobBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobBanner.loadAd(adRequest);
        adMobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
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
                adMobBanner.setVisibility(View.VISIBLE);

            }

        });
    }

    /**
     * Fills the native ad card and registers the title, the call-to-action button and the icon as
     * click targets. The whole card becomes clickable only when native_ads_background_click is 1.
     */
    private void showNativeAd(NativeAd ad) {
        adChoicesContainer.removeAllViews();
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), advertiserIcon);
        adTitleView.setText(ad.getAdTitle());
        AdChoicesView adChoicesView = new AdChoicesView(this, ad, true);
        adChoicesContainer.addView(adChoicesView);
        adCallToActionButton.setText(ad.getAdCallToAction());
        ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(adTitleView);
        clickableViews.add(adCallToActionButton);
        clickableViews.add(advertiserIcon);
        // Any missing link in the welcome-settings chain throws here, and the card background is
        // then simply left out of the clickable views.
        try {
            if (Scorp.getInstance().getWelcomeResponse(this).settings.extra_options.ads.native_ads_background_click == 1) {
                clickableViews.add(nativeAdRoot);
            }
        } catch (Exception ignored) {
        }
        // Binds the ad's impressions and the listed click targets to these views. onAdLoaded
        // unregisters the ad that was shown before, so only the latest ad stays bound.
        ad.registerViewForInteraction(nativeAdRoot, clickableViews);
        nativeAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * nativeAd is the most recent request and currentNativeAd is the one on screen; the two differ
     * while a refresh is loading.
     */
    private NativeAd currentNativeAd;
    private NativeAd nativeAd;
    private Boolean nativeAdLoaded = false;

    private void loadNativeAd(final Boolean primary) {
        // nativeAdLoaded is reset only when nothing is on screen yet, so a refresh in flight keeps
        // the earlier state until its own result arrives.
        if (currentNativeAd == null) {
            nativeAdLoaded = false;
        }
        String placementId = primary ? "FB_NATIVE_PLACEMENT_ID" : "FB_NATIVE_FALLBACK_PLACEMENT_ID";
        // Each load creates a new NativeAd. The listener compares against this field, not against
        // a captured local, which is how stale loads are recognised.
        nativeAd = new NativeAd(this, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                nativeAdLoaded = false;
                // A primary failure retries once with the fallback placement. A fallback failure
                // stops the chain there; unlike the banner chain, there is no AdMob step.
                if (primary) {
                    loadNativeAd(false);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                }
                // Identity check against the field. If loadNativeAd ran again before this load
                // finished, nativeAd already points at the newer request, and this stale callback
                // shows nothing.
                nativeAdLoaded = (ad == nativeAd);
                if (nativeAdLoaded) {
                    if (currentNativeAd != null) {
                        currentNativeAd.unregisterView();
                    }
                    currentNativeAd = nativeAd;
                    showNativeAd(currentNativeAd);
                    // Only one refresh timer runs at a time: the previous timer is cancelled, then
                    // a 60 s timer starts whose one-second ticks are unused. If the minute ends
                    // while the screen is paused, no load is made and no new timer starts.
                    if (nativeAdRefreshTimer != null) {
                        nativeAdRefreshTimer.cancel();
                        nativeAdRefreshTimer = null;
                    }
                    nativeAdRefreshTimer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if (!paused) {
                                loadNativeAd(true);
                                Log.d("nativeAdRefreshTimer", "onFinish");
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A click requests a new primary ad at once instead of waiting for the timer.
                loadNativeAd(true);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("onLoggingImpression", ad.toString());
            }
        });
        // MediaCacheFlag.ALL has the SDK cache the ad's images before onAdLoaded, so showNativeAd
        // can display the icon right away.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is hidden. onResume schedules it again, minus the time
        // already waited.
        cancelChatRefresh();
        paused = true;
        elapsedSincePause = System.currentTimeMillis() - pausedAt;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // messageAdapter is created in the same callback that stores chatMeta, so a resume before
        // the first page has loaded does not start polling.
        if (messageAdapter != null) {
            scheduleChatRefresh();
        }
        // Shows the conversation's info text again each time the screen returns.
        if (miscData != null) {
            if (miscData.infoText != null) {
                Toast infoToast = Toast.makeText(this, miscData.infoText, Toast.LENGTH_LONG);
                infoToast.setGravity(Gravity.CENTER, 0, 0);
                infoToast.show();
            }
        }

    }

    /**
     * Two chained requests. The conversation info fills the badge, menu, initial actions and
     * permission state, and then the first page of packets builds the adapter and may start
     * polling. A response without a conversation closes the screen.
     */
    private void loadConversation() {
        new ScorpApi().getConversation(this, targetUserId, throughSource, conversationId, new ScorpApi.ConversationResponseListener() {
            @Override
            public void onConversationLoaded(ConversationInfoResponse conversationInfoResponse) {
                // A null response or one with no conversation ends the activity, since every later
                // step needs conversation.id.
                if (conversationInfoResponse != null && conversationInfoResponse.conversation != null) {
                    conversation = conversationInfoResponse.conversation;
                    updateMoreMenu();
                    // The block, report and continue row is shown only when the server sets
                    // mustShowInitialActions.
                    initialActionsLayout.setVisibility(conversation.mustShowInitialActions ? View.VISIBLE : View.GONE);
                    if (conversationInfoResponse.miscData != null) {
                        if (conversationInfoResponse.miscData.infoText != null) {
                            Toast infoToast = Toast.makeText(MessageDetailActivity.this, conversationInfoResponse.miscData.infoText, Toast.LENGTH_LONG);
                            infoToast.setGravity(Gravity.CENTER, 0, 0);
                            infoToast.show();
                            miscData = conversationInfoResponse.miscData;
                        }

                    }
                    // self_anonymous gets the dark badge and the anonymous text. Every other type
                    // gets the light badge and the real-name text, and tapping the badge explains
                    // whichever one applies.
                    if (conversation.type.equals("self_anonymous")) {
                        anonymousBadge.setBackgroundColor(getResources().getColor(R.color.tundora));
                        anonymousBadge.setTextColor(getResources().getColor(R.color.white));
                        anonymousBadge.setText(getString(R.string.messagedetail_writing_anonymously));
                    } else {
                        anonymousBadge.setBackgroundColor(getResources().getColor(R.color.fair_pink));
                        anonymousBadge.setTextColor(getResources().getColor(R.color.black));
                        anonymousBadge.setText(getString(R.string.messagedetail_writing_real));
                    }
                    anonymousBadge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogManager.getInstance().showMessageDialog(-1, conversation.type.equals("self_anonymous") ? getString(R.string.messagedetail_anonymous_info) : getString(R.string.messagedetail_real_info), MessageDetailActivity.this);
                        }
                    });
                    anonymousBadge.setVisibility(View.VISIBLE);
                    // When messaging is not allowed, the server's reason is put into the input,
                    // and the input and the send, photo and snap buttons are all disabled.
                    if (conversation.messagingPermission != null && !conversation.messagingPermission.allowed && messageInput != null) {
                        messageInput.setText(conversation.messagingPermission.reason);
                        messageInput.setEnabled(false);
                        sendButton.setEnabled(false);
                        sendPhotoButton.setEnabled(false);
                        snapButton.setEnabled(false);
                    }


                    // The first page passes no cursor. Later polls pass chatMeta, and older pages
                    // pass the adapter's response.meta.
                    new ScorpApi().getConversationPackets(MessageDetailActivity.this, conversation.id, null, false, new ScorpApi.ConversationChatPacketResponseListener() {
                        @Override
                        public void onConversationPacketsLoaded(final ConversationChatPacketResponse conversationChatPacketResponse) {
                            if (conversationChatPacketResponse != null && messagesList != null) {
                                chatMeta = conversationChatPacketResponse.meta;
                                // The adapter starts with isLoading true, so binding row 0 on the
                                // first layout cannot fetch older packets. The flag is lowered
                                // after the 200 ms jump to the last item.
                                messageAdapter = new PacketAdapter(conversationChatPacketResponse, MessageDetailActivity.this);
                                messagesList.setAdapter(messageAdapter);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        messagesList.scrollToPosition(messageAdapter.getItemCount() - 1);
                                        messageAdapter.isLoading = false;
                                    }
                                }, 200);

                                // Polling starts here only when the server returns a next cursor
                                // and the screen is not paused. Otherwise, the next onResume
                                // schedules it anyway, since the adapter exists by then.
                                if (conversationChatPacketResponse.meta != null) {
                                    if (conversationChatPacketResponse.meta.next != null) {
                                        if (!paused) {
                                            scheduleChatRefresh();
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Replaces any queued poll with a fresh handler and runnable, so at most one poll is pending.
     * Nothing is scheduled once the activity is finishing or destroyed.
     */
    private void scheduleChatRefresh() {
        if (!isFinishing() && !isDestroyed()) {
            if (refreshHandler != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    fetchChatPackets(false);
                }
            };
            // The old handler has just had the runnable removed, so dropping it leaves no stray
            // callback behind.
            refreshHandler = new Handler();
            // the time already waited before a pause counts towards the server's delay
            long schedulePeriod = (chatMeta.delay * 1000L) - elapsedSincePause;
            // Clamped to 50 ms, so a pause longer than the delay polls almost at once. A 3 s delay
            // with 5000 ms already waited gives -2000, which is raised to 50.
            if (schedulePeriod <= 50) {
                schedulePeriod = 50;
            }
            refreshHandler.postDelayed(refreshRunnable, schedulePeriod);
            // Restarts the clock that onPause measures against, and clears the deduction so that
            // it applies to one schedule only.
            pausedAt = System.currentTimeMillis();
            elapsedSincePause = 0;
        }
    }

    /**
     * Only removes the queued runnable. A fetch already in flight still queues the next poll when
     * its callback runs, unless the screen is paused by then.
     */
    private void cancelChatRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        refreshHandler = null;
    }

    /**
     * sentAt is in milliseconds and elapsedTime in seconds. A fetch runs when no time is given, or
     * when sentAt is later than the last packet's time, estimated as now minus elapsedTime. With a
     * last packet 30 s old, a message sent 10 s ago triggers a fetch and one sent 60 s ago does
     * not. With no packets, nothing happens.
     */
    public void onNewPacketReceived(Long sentAt) {
        if (sentAt == null) {
            fetchChatPackets(false);
        } else {
            if (getLastPacket() != null) {
                if (sentAt > System.currentTimeMillis() - getLastPacket().elapsedTime * 1000) {
                    fetchChatPackets(false);
                }
            }
        }
    }

    /**
     * Returns the newest packet, or null when the adapter is missing or empty.
     */
    private Packet getLastPacket() {
        if (messageAdapter != null && messageAdapter.getItemCount() > 0) {
            return messageAdapter.getPacket(messageAdapter.getItemCount() - 1);
        } else {
            return null;
        }
    }

    /**
     * Polls for packets after chatMeta's cursor. Only the success path of handleSendResponse
     * passes enableInput true, to turn the input and send button back on once the list is
     * refreshed.
     */
    private void fetchChatPackets(final Boolean enableInput) {
        if ((chatMeta != null) && !isFinishing() && !isDestroyed()) {
            // chatMeta is assigned only after conversation has been set, so a non-null chatMeta
            // means conversation.id is available here.
            new ScorpApi().getConversationPackets(this, conversation.id, chatMeta, true, new ScorpApi.ConversationChatPacketResponseListener() {
                @Override
                public void onConversationPacketsLoaded(ConversationChatPacketResponse conversationChatPacketResponse) {
                    if (conversationChatPacketResponse != null && messageAdapter != null) {
                        messageAdapter.isLoading = true;
                        // The cursor is replaced first, so the next poll continues from this
                        // response.
                        chatMeta = conversationChatPacketResponse.meta;
                        shouldScrollToBottom = true;
                        // eraseExistingMessages replaces the whole list and clears the time cache.
                        // Otherwise the new packets are merged without duplicate ids.
                        if (!conversationChatPacketResponse.meta.eraseExistingMessages) {
                            int oldCount = messageAdapter.getItemCount();
                            messageAdapter.appendPackets(conversationChatPacketResponse.packets);
                            int newCount = messageAdapter.getItemCount();
                            shouldScrollToBottom = (newCount != oldCount);
                            messageAdapter.notifyDataSetChanged();
                        } else {
                            messageAdapter.resetPackets(conversationChatPacketResponse);
                            messageAdapter.notifyDataSetChanged();
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (shouldScrollToBottom) {
                                    messagesList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                                }
                                messageAdapter.isLoading = false;
                            }
                        }, 100);
                    }
                    // These lines run even when the response is null, so the input comes back
                    // after a send even if the refresh failed.
                    if (enableInput) {
                        messageInput.setEnabled(true);
                        sendButton.setEnabled(true);
                    }
                    // Each completed fetch queues the next one, and that is how polling keeps
                    // going. A pause breaks the chain until onResume.
                    if (!paused) {
                        scheduleChatRefresh();
                    }
                }
            });
        } else {
            cancelChatRefresh();
        }
    }

    /**
     * Binds the views and wires the click, touch, keyboard and text listeners. It runs once from
     * onCreate, before loadConversation can deliver any callback that uses these fields.
     */
    private void bindViews() {
        anonymousBadge = (TextView) findViewById(R.id.txtAnonymous);
        messageInput = (EditText) findViewById(R.id.edt_message);
        sendPhotoButton = (ImageButton) findViewById(R.id.btn_send_photo);
        // The photo button starts an image pick behind a permission check. The chosen image comes
        // back in onActivityResult.
        sendPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_SNAP_BUTTON_TAPPED, null);
                openSnapCamera();
            }
        });
        sendProgressBar = (ProgressBar) findViewById(R.id.fabProgress);
        sendButton = (FloatingActionButton) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });
        // Fills the profileImageView field. setupToolbar already loaded the photo into the same
        // view through a local lookup.
        profileImageView = (ImageView) findViewById(R.id.profilePhoto);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_GO_PROFILE_FROM_PIC, null);
                openUserProfile();
            }
        });
        moreOptionsButton = (ImageButton) findViewById(R.id.btnMoreOptions);
        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_MORE_BUTTON_TAPPED, null);
                // moreMenu stays null until the conversation has loaded, so taps made before that
                // do nothing.
                if (moreMenu != null) {
                    moreMenu.show();
                }
            }
        });

        //initial actions
        initialActionsLayout = (LinearLayout) findViewById(R.id.initial_action_linearlayout);
        blockButton = (Button) findViewById(R.id.btnBlock);
        Utils.tintButton(blockButton, ContextCompat.getColorStateList(this, R.color.white));
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYIC_FIRST_MESSAGE_BLOCK_ACTION, null);
                // The block happens only from the dialog's positive button. Cancel just logs its
                // own event.
                AlertDialog.Builder dialog = new AlertDialog.Builder(MessageDetailActivity.this);
                dialog.setPositiveButton(getString(R.string.message_detail_block).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYIC_FIRST_MESSAGE_BLOCK_CONFIRMED, null);
                        blockUser();
                    }
                });
                dialog.setNegativeButton(getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYIC_FIRST_MESSAGE_BLOCK_CANCELED, null);
                    }
                });
                dialog.setMessage(R.string.message_detail_block_info).setTitle(getString(R.string.warning));
                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
        reportButton = (Button) findViewById(R.id.btnReport);
        Utils.tintButton(reportButton, ContextCompat.getColorStateList(this, R.color.white));
        // Report shows the same warning text as block and, once confirmed, reports and blocks in
        // one call.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYIC_FIRST_MESSAGE_REPORT_ACTION, null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(MessageDetailActivity.this);
                dialog.setPositiveButton(getString(R.string.message_detail_report_and_block).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYIC_FIRST_MESSAGE_REPORT_CONFIRMED, null);
                        reportAndBlockUser();
                    }
                });
                dialog.setNegativeButton(getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYIC_FIRST_MESSAGE_REPORT_CANCELED, null);
                    }
                });
                dialog.setMessage(R.string.message_detail_block_info).setTitle(getString(R.string.warning));
                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
        continueButton = (Button) findViewById(R.id.btnContinue);
        Utils.tintButton(continueButton, ContextCompat.getColorStateList(this, R.color.white));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_FIRST_MESSAGE_CONTINUE_ACTION, null);
                // The initial actions are hidden only when the approval succeeds. A failure leaves
                // the row visible for another try.
                new ScorpApi().approveConversation(MessageDetailActivity.this, conversation.id, new ScorpApi.GenericResponseListener() {
                    @Override
                    public void GenericResponseSuccess(String result) {
                        initialActionsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void GenericResponseFailed() {

                    }
                });
            }
        });

        messagesList = (RecyclerView) findViewById(R.id.lstMessages);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        messagesList.setLayoutManager(llm);
        messagesList.setHasFixedSize(true);
        // downTime is kept between ACTION_DOWN and ACTION_UP to time the tap. Returning false
        // leaves focus and keyboard handling to the EditText.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // a short tap while the last message is visible keeps the list at the bottom once the keyboard opens
                        if (Calendar.getInstance().getTimeInMillis() - downTime < 200) {
                            if (messagesList != null && messageAdapter != null) {
                                LinearLayoutManager llm = (LinearLayoutManager) messagesList.getLayoutManager();
                                if (llm.findLastVisibleItemPosition() == messageAdapter.getItemCount() - 1) {
                                    scrollToBottomPending = true;
                                }
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Watches the root layout for keyboard changes; onDestroy unregisters the callback.
        softKeyboard = new SoftKeyboard((ViewGroup) findViewById(R.id.root), (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {

            }

            @Override
            public void onSoftKeyboardShow() {
                // The 400 ms delay gives the layout time to shrink for the keyboard before the
                // scroll. Nothing happens unless a tap set scrollToBottomPending.
                messagesList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollToBottomPending) {
                            if (messagesList != null && messageAdapter != null) {
                                messagesList.scrollToPosition(messageAdapter.getItemCount() - 1);
                                scrollToBottomPending = false;
                            }
                        }
                    }
                }, 400);
            }
        });

        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);

        // The photo button is hidden and disabled when the slide-out ends, and shown and enabled
        // when the slide-in starts, so it cannot be tapped once it has slid away.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (sendPhotoButton != null) {
                    sendPhotoButton.setVisibility(View.GONE);
                    sendPhotoButton.setEnabled(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (sendPhotoButton != null) {
                    sendPhotoButton.setVisibility(View.VISIBLE);
                    sendPhotoButton.setEnabled(true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text slides the photo button out once. Empty text, including the clear
                // after a send, plays the slide-in each time.
                if ((messageInput.getText().toString().length() > 0)) {
                    if (snapButtonVisible) {
                        sendPhotoButton.clearAnimation();
                        sendPhotoButton.startAnimation(slideOutAnimation);
                        snapButtonVisible = false;
                    }
                } else {
                    sendPhotoButton.clearAnimation();
                    sendPhotoButton.startAnimation(slideInAnimation);
                    snapButtonVisible = true;
                }
            }
        });
        snapButton = (ImageButton) findViewById(R.id.btnSnap);
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the snap button turns the tooltip off for good and hides it.
                PreferenceManager.getDefaultSharedPreferences(MessageDetailActivity.this).edit().putBoolean("showsnapmessagetooltip", false).apply();
                snapTooltipLayout.setVisibility(View.GONE);
                // While Scorp reports an upload in progress, a warning is shown instead of the
                // capture screen.
                if (Scorp.getInstance().isUploading) {
                    DialogManager.getInstance().showTextCallbackDialog(getString(R.string.video_wait_upload_warning), MessageDetailActivity.this, null);
                } else {
                    // The capture screen opens only through
                    // MessageDetailActivityPermissionsDispatcher's permission check.
                    MessageDetailActivityPermissionsDispatcher.openSnapCaptureWithCheck(MessageDetailActivity.this);
                }
            }
        });
        uploadProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        snapTooltipLayout = (LinearLayout) findViewById(R.id.lyt_send_snap_tooltip);
        sendMessageLayout = (LinearLayout) findViewById(R.id.send_message_linearlayout);
        // Delayed 1 s so that sendMessageLayout has been measured when the tooltip margin reads
        // its height. Any exception just skips the tooltip.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showSnapTooltip();
                } catch (Exception ignored) {

                }
            }
        }, 1000);
        // The native ad views are bound here, and showNativeAd fills them once an ad loads.
        nativeAdContainer = (LinearLayout) findViewById(R.id.lytNative);
        nativeAdRoot = (RelativeLayout) findViewById(R.id.containerView);
        advertiserIcon = (CircleImageView) findViewById(R.id.imgAdvertiserIcon);
        nativeAdInnerLayout = (LinearLayout) findViewById(R.id.lytInnerLayout);
        adTitleView = (TextView) findViewById(R.id.txtAdTitle);
        adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        adCallToActionButton = (Button) findViewById(R.id.btnCallToAction);
        adMobBanner = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
    }

    private void showSnapTooltip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessageDetailActivity.this);
        // Shown at most once, because the preference is cleared as soon as the tooltip appears.
        // The tooltip hides itself after 5 s.
        if (prefs.getBoolean("showsnapmessagetooltip", true)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) snapTooltipLayout.getLayoutParams();
            // The left margin is 11.5 dp converted to pixels. The bottom margin is the send bar's
            // height minus 15 px, so the tooltip sits just above the bar.
            params.setMargins(Utils.getInstance().dpToPx(11.5f, MessageDetailActivity.this), 0, 0, sendMessageLayout.getHeight() - 15);
            snapTooltipLayout.setVisibility(View.VISIBLE);
            prefs.edit().putBoolean("showsnapmessagetooltip", false).apply();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (snapTooltipLayout != null) {
                                snapTooltipLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }, 5000);
        }
    }

    /**
     * Needs a loaded conversation. It passes the conversation id, and the launching intent's
     * userName as "username".
     */
    public void openSnapMediaCapture() {
        if (conversation != null) {
            startActivity(new Intent(this, SnapMediaCaptureActivity.class).putExtra("conversationId", conversation.id).putExtra("username", getIntent().getExtras().getString("userName")));
        }
    }

    private void openSnapCamera() {
        MessageDetailActivityPermissionsDispatcher.pickImageWithCheck(this);
    }

    /**
     * The emptiness test trims, but the text is sent as typed: "   " is not sent, while "  hi "
     * goes out with its spaces. The input is cleared and polling stopped before the request, and
     * success goes to handleSendResponse with source point 1.
     */
    private void sendTextMessage() {
        if (messageInput != null) {
            if (messageInput.getText().toString().trim().length() > 0) {
                if (conversation != null) {
                    sendProgressBar.setVisibility(View.VISIBLE);
                    // The send button stays disabled until the response arrives. On success,
                    // fetchChatPackets(true) turns it back on.
                    sendButton.setEnabled(false);
                    String message = messageInput.getText().toString();
                    messageInput.setText("");
                    cancelChatRefresh();
                    new ScorpApi().sendMessage(MessageDetailActivity.this, conversation.id, message, new ScorpApi.GenericResponseListener() {
                        @Override
                        public void GenericResponseSuccess(String result) {
                            handleSendResponse(1, false, result);
                        }

                        @Override
                        public void GenericResponseFailed() {
                            // On failure the input and send button come back and a fetch restarts
                            // polling. The text cleared before the call is not put back.
                            Toast.makeText(MessageDetailActivity.this, getString(R.string.error_warning), Toast.LENGTH_LONG).show();
                            messageInput.setEnabled(true);
                            sendButton.setEnabled(true);
                            sendProgressBar.setVisibility(View.GONE);
                            fetchChatPackets(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * sourcePoint 1 is a text send and 2 a picture upload; only 2 gets the retry dialog. Success
     * appends the returned packet, resets the pending picture, hides the initial actions and
     * fetches with enableInput true.
     */
    private void handleSendResponse(int sourcePoint, boolean isSnap, String responseString) {
        // Gson reads only the success flag here; the packet is parsed separately below.
        GenericBooleanResponse genericBooleanResponse = new Gson().fromJson(responseString, GenericBooleanResponse.class);
        if (genericBooleanResponse.success && initialActionsLayout != null) {
            // For the first successful send into a conversation that has not started, the creation
            // event is logged and the conversation is marked started, so the event is logged once.
            if (conversation != null && !conversation.isStarted) {
                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, conversation.type.equals("private") ? AnalyticsHelper.ANALYTIC_REAL_CONVERSATION_FROM_PROFILE_CREATED : AnalyticsHelper.ANALYTIC_ANONYMOUS_CONVERSATION_CREATED, null);
                conversation.isStarted = true;
            }
            // The sent event goes to both the FIREBASE and FACEBOOK destinations, picked by
            // whether the conversation type is self_anonymous.
            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, conversation.type.equals("self_anonymous") ? AnalyticsHelper.ANALYTIC_ANONYMOUS_MESSAGE_SENT : AnalyticsHelper.ANALYTIC_REAL_MESSAGE_SENT, null);
            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FACEBOOK, conversation.type.equals("self_anonymous") ? AnalyticsHelper.ANALYTIC_ANONYMOUS_MESSAGE_SENT : AnalyticsHelper.ANALYTIC_REAL_MESSAGE_SENT, null);
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // The new packet comes from the response's "packet" object. If that key is
                // missing, the append is skipped and the rest of the success path still runs.
                final Packet packet = new Gson().fromJson(jsonObject.getJSONObject("packet").toString(), Packet.class);
                if (messageAdapter != null) {
                    messageAdapter.isLoading = true;
                    shouldScrollToBottom = true;
                    int oldCount = messageAdapter.getItemCount();
                    messageAdapter.appendPackets(new ArrayList<Packet>() {{
                        add(packet);
                    }});
                    int newCount = messageAdapter.getItemCount();
                    shouldScrollToBottom = (newCount != oldCount);
                    messageAdapter.notifyDataSetChanged();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldScrollToBottom) {
                                messagesList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                            }
                            messageAdapter.isLoading = false;
                        }
                    }, 100);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The pending picture is cleared only on success. A failure keeps pendingImageSource
            // for the retry dialog.
            pendingBitmap = null;
            pendingImageSource = -1;
            sendProgressBar.setVisibility(View.GONE);
            initialActionsLayout.setVisibility(View.GONE);
            fetchChatPackets(true);
        } else if (!isFinishing() && !isDestroyed()) {
            sendProgressBar.setVisibility(View.GONE);
            sendButton.setEnabled(true);
            fetchChatPackets(false);
            Toast.makeText(MessageDetailActivity.this, getString(R.string.error_warning), Toast.LENGTH_LONG).show();
            if (sourcePoint == 2) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.no_connection_try_again).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry reuses pendingImageSource, which the failure path leaves in
                        // place, and uploadPicture reads bitmap.jpeg again.
                        uploadPicture(pendingImageSource, isSnap);
                    }
                }).create();
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        }
    }

    /**
     * Reports and blocks on the server. On success, the returned messaging permission replaces the
     * local one, the conversation is marked blocked by you and the menu is rebuilt. Scorp's
     * blocked and unblocked conversation sets are then updated.
     */
    private void reportAndBlockUser() {
        new ScorpApi().reportConversation(this, conversation.id, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String result) {
                ConversationActionResponse actionResponse = new Gson().fromJson(result, ConversationActionResponse.class);
                if (actionResponse != null && actionResponse.success) {
                    // If the screen was destroyed while the request ran, this returns before any
                    // view work, which also skips the counter and Scorp updates below.
                    if (isDestroyed()) return;
                    if (messageInput != null) {
                        if (actionResponse.messagingPermission != null) {
                            conversation.messagingPermission = actionResponse.messagingPermission;
                            if (!actionResponse.messagingPermission.allowed) {
                                messageInput.setText(actionResponse.messagingPermission.reason);
                            }
                            messageInput.setEnabled(actionResponse.messagingPermission.allowed);
                            sendButton.setEnabled(actionResponse.messagingPermission.allowed);
                            // The block flag and the menu change only when the response carries a
                            // permission.
                            conversation.user.blocked_by_you = true;
                            updateMoreMenu();
                        }
                    }
                    initialActionsLayout.setVisibility(View.GONE);
                    if (conversation != null) {
                        // Only non-private conversations count towards the block counter. The
                        // settings hint appears on the call where the count equals 3.
                        if (!conversation.type.equals("private")) {
                            Scorp.getInstance().incrementConversationBlockCount(MessageDetailActivity.this);
                            if (Scorp.getInstance().getConversationBlockCount(MessageDetailActivity.this) == 3) {
                                DialogManager.getInstance().showConfirmDialog(-1, R.string.message_detail_show_settings, R.string.message_detail_show_settings_ok, MessageDetailActivity.this);
                            }
                        }
                    }
                    // The id moves into Scorp's blocked set and out of its unblocked set.
                    Scorp.getInstance().addBlockedConversation(conversation.id);
                    Scorp.getInstance().removeUnBlockedConversation(conversation.id);
                }
            }

            @Override
            public void GenericResponseFailed() {

            }
        });
    }

    /**
     * Same flow as reportAndBlockUser, but it calls blockConversation and shows a plain text hint
     * on the third block.
     */
    private void blockUser() {
        new ScorpApi().blockConversation(this, conversation.id, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String result) {
                ConversationActionResponse actionResponse = new Gson().fromJson(result, ConversationActionResponse.class);
                if (actionResponse != null && actionResponse.success) {
                    if (isDestroyed()) return;
                    if (messageInput != null) {
                        if (actionResponse.messagingPermission != null) {
                            conversation.messagingPermission = actionResponse.messagingPermission;
                            if (!actionResponse.messagingPermission.allowed) {
                                messageInput.setText(actionResponse.messagingPermission.reason);
                            }
                            messageInput.setEnabled(actionResponse.messagingPermission.allowed);
                            sendButton.setEnabled(actionResponse.messagingPermission.allowed);
                            conversation.user.blocked_by_you = true;
                            updateMoreMenu();
                        }
                    }
                    initialActionsLayout.setVisibility(View.GONE);
                    if (conversation != null) {
                        if (!conversation.type.equals("private")) {
                            Scorp.getInstance().incrementConversationBlockCount(MessageDetailActivity.this);
                            if (Scorp.getInstance().getConversationBlockCount(MessageDetailActivity.this) == 3) {
                                DialogManager.getInstance().showTextCallbackDialog("See Only my followings can text me option on settings", MessageDetailActivity.this, null);
                            }
                        }
                    }
                    Scorp.getInstance().addBlockedConversation(conversation.id);
                    Scorp.getInstance().removeUnBlockedConversation(conversation.id);
                }
            }

            @Override
            public void GenericResponseFailed() {

            }
        });
    }

    /**
     * Reverses a block. An allowed permission clears the input, the menu goes back to the
     * unblocked items, and Scorp's sets swap.
     */
    private void unblockUser() {
        new ScorpApi().unblockConversation(this, conversation.id, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String result) {
                ConversationActionResponse actionResponse = new Gson().fromJson(result, ConversationActionResponse.class);
                if (actionResponse != null && actionResponse.success && !isDestroyed()) {
                    if (messageInput != null) {
                        if (actionResponse.messagingPermission != null) {
                            conversation.messagingPermission = actionResponse.messagingPermission;
                            if (!actionResponse.messagingPermission.allowed) {
                                messageInput.setText(actionResponse.messagingPermission.reason);
                            } else {
                                messageInput.setText("");
                            }
                            messageInput.setEnabled(actionResponse.messagingPermission.allowed);
                            sendButton.setEnabled(actionResponse.messagingPermission.allowed);
                            conversation.user.blocked_by_you = false;
                            updateMoreMenu();
                        }
                    }
                    initialActionsLayout.setVisibility(View.GONE);
                }
                // Runs on success even if the screen was destroyed in the meantime, unlike the
                // view updates above.
                if (actionResponse != null && actionResponse.success) {
                    Scorp.getInstance().removeBlockedConversation(conversation.id);
                    Scorp.getInstance().addUnBlockedConversation(conversation.id);
                }
            }

            @Override
            public void GenericResponseFailed() {

            }
        });
    }

    /**
     * Null until loadConversation's response arrives.
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Maps packets to rows by type and owner, caches time labels by packet id, and pages in older
     * packets when row 0 is bound. packets is the same list object as response.packets, so
     * appending or prepending also changes the stored response.
     */
    public class PacketAdapter extends RecyclerView.Adapter {
        /**
         * Blocks loading of older packets while the list is being changed or scrolled. The outer
         * class lowers it from its delayed scroll runnables.
         */
        public boolean isLoading = true;
        /**
         * View type ids returned by getItemViewType. Each one maps to a layout in createItemView,
         * and text and unavailable rows on the same side share a layout.
         */
        private final int TYPE_SYSTEM = 0;
        private final int TYPE_BIO = 1;
        private final int TYPE_TEXT_MINE = 2;
        private final int TYPE_TEXT_ADDRESSEE = 3;
        private final int TYPE_UNAVAILABLE_MINE = 4;
        private final int TYPE_UNAVAILABLE_ADDRESSEE = 5;
        private final int TYPE_PHOTO_MINE = 6;
        private final int TYPE_PHOTO_ADDRESSEE = 7;
        private final int TYPE_SNAP_VIDEO_SEEN_MINE = 8;
        private final int TYPE_SNAP_VIDEO_SEEN_ADDRESSEE = 9;
        private final int TYPE_SNAP_PICTURE_SEEN_MINE = 10;
        private final int TYPE_SNAP_PICTURE_SEEN_ADDRESSEE = 11;
        private final int TYPE_SNAP_VIDEO_UNSEEN_ADDRESSEE = 12;
        private final int TYPE_SNAP_PICTURE_UNSEEN_ADDRESSEE = 13;
        /**
         * response.meta is the cursor for older pages, and resetPackets swaps it together with the
         * list.
         */
        private ConversationChatPacketResponse response;
        private Context context;
        private ArrayList<Packet> packets;
        /**
         * Keyed by packet id, so a row keeps its first computed time label while scrolling.
         * resetPackets starts a new cache.
         */
        private LongSparseArray<CharSequence> timeCache;

        public PacketAdapter(ConversationChatPacketResponse response, Context context) {
            this.response = response;
            this.packets = response.packets;
            this.context = context;
            this.timeCache = new LongSparseArray<>();
        }

        /**
         * ownerType 2 selects the _MINE variant for text, pictures and seen snaps. Unknown packet
         * types fall through to the unavailable rows.
         */
        @Override
        public int getItemViewType(int position) {
            Packet packet = packets.get(position);
            switch (packet.type) {
                case "bio":
                    return TYPE_BIO;
                case "text_message":
                    return packet.ownerType == 2 ? TYPE_TEXT_MINE : TYPE_TEXT_ADDRESSEE;
                case "system_message":
                    return TYPE_SYSTEM;
                case "picture_message":
                    return packet.ownerType == 2 ? TYPE_PHOTO_MINE : TYPE_PHOTO_ADDRESSEE;
                case "snap_picture_message":
                    if (!packet.snapPictureMessage.openable) {
                        return packet.ownerType == 2 ? TYPE_SNAP_PICTURE_SEEN_MINE : TYPE_SNAP_PICTURE_SEEN_ADDRESSEE;
                    } else {
                        // An openable snap becomes a tappable unseen row only for ownerType 3.
                        // Other owners get the unavailable text bubble.
                        return packet.ownerType == 3 ? TYPE_SNAP_PICTURE_UNSEEN_ADDRESSEE : TYPE_UNAVAILABLE_MINE;
                    }
                case "snap_video_message":
                    if (!packet.snapVideoMessage.openable) {
                        return packet.ownerType == 2 ? TYPE_SNAP_VIDEO_SEEN_MINE : TYPE_SNAP_VIDEO_SEEN_ADDRESSEE;
                    } else {
                        return packet.ownerType == 3 ? TYPE_SNAP_VIDEO_UNSEEN_ADDRESSEE : TYPE_UNAVAILABLE_MINE;
                    }
                default:
                    return packet.ownerType == 2 ? TYPE_UNAVAILABLE_MINE : TYPE_UNAVAILABLE_ADDRESSEE;
            }
        }

        /**
         * Every value getItemViewType can return matches one branch, so itemView is set for all
         * fourteen types.
         */
        public PacketViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = null;
            if (viewType == TYPE_BIO) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_bio, parent, false);
            } else if (viewType == TYPE_SYSTEM) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_system, parent, false);
            } else if (viewType == TYPE_TEXT_MINE || viewType == TYPE_UNAVAILABLE_MINE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_text_mine, parent, false);
            } else if (viewType == TYPE_TEXT_ADDRESSEE || viewType == TYPE_UNAVAILABLE_ADDRESSEE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_text_addressee, parent, false);
            } else if (viewType == TYPE_PHOTO_MINE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_photo_mine, parent, false);
            } else if (viewType == TYPE_PHOTO_ADDRESSEE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_photo_addressee, parent, false);
            } else if (viewType == TYPE_SNAP_VIDEO_SEEN_MINE || viewType == TYPE_SNAP_PICTURE_SEEN_MINE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_snap_seen_mine, parent, false);
            } else if (viewType == TYPE_SNAP_VIDEO_SEEN_ADDRESSEE || viewType == TYPE_SNAP_PICTURE_SEEN_ADDRESSEE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_snap_seen_addressee, parent, false);
            } else if (viewType == TYPE_SNAP_VIDEO_UNSEEN_ADDRESSEE || viewType == TYPE_SNAP_PICTURE_UNSEEN_ADDRESSEE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail_type_snap_unseen_addressee, parent, false);
            }
            return new PacketViewHolder(itemView);
        }

        /**
         * Rebinds a recycled holder. The old click listener is cleared first, so a holder reused
         * from a tappable picture row cannot open that picture. After binding, row 0 may trigger a
         * load of older packets.
         */
        public void bindItem(PacketViewHolder viewHolder, int position) {
            int cachedViewType = getItemViewType(position);
            final Packet packet = packets.get(position);
            if (viewHolder.rootView != null) {
                viewHolder.rootView.setOnClickListener(null);
            }
            switch (cachedViewType) {
                case TYPE_BIO:
                    // Bio rows show the about-me label followed by the packet's text.
                    viewHolder.bioView.setText(getString(R.string.message_detail_bio_aboutme) + " " + packet.bioMessage.text);
                    break;
                case TYPE_SYSTEM:
                    viewHolder.systemMessageView.setText(packet.systemMessage.text);
                    break;
                case TYPE_TEXT_MINE:
                    viewHolder.textView.setText(packet.textMessage.text);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_text_mine));
                    break;
                case TYPE_TEXT_ADDRESSEE:
                    viewHolder.textView.setText(packet.textMessage.text);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_text_addressee));
                    break;
                case TYPE_UNAVAILABLE_MINE:
                    viewHolder.textView.setText(context.getString(R.string.conversation_inbox_unavailable_message));
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_system));
                    break;
                case TYPE_UNAVAILABLE_ADDRESSEE:
                    viewHolder.textView.setText(context.getString(R.string.conversation_inbox_unavailable_message));
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_system));
                    break;
                case TYPE_PHOTO_MINE:
                    viewHolder.textView.setText(packet.pictureMessage.title);
                    viewHolder.sourceView.setText(packet.pictureMessage.subtitle);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_picture_mine));
                    viewHolder.rootView.setClickable(true);
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, GenericImageViewActivity.class);
                            intent.putExtra("imgURL", packet.pictureMessage.picture);
                            intent.putExtra("snapInConversation", false);
                            startActivity(intent);
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_ITEM_MINE, null);
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_VIEW_SCREEN_OPENED, null);
                        }
                    });
                    break;
                case TYPE_PHOTO_ADDRESSEE:
                    viewHolder.textView.setText(packet.pictureMessage.title);
                    viewHolder.sourceView.setText(packet.pictureMessage.subtitle);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_picture_addressee));
                    viewHolder.rootView.setClickable(true);
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, GenericImageViewActivity.class);
                            intent.putExtra("imgURL", packet.pictureMessage.picture);
                            intent.putExtra("snapInConversation", false);
                            startActivity(intent);
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_ITEM_ADDRESSEE_TAPPED, null);
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_VIEW_SCREEN_OPENED, null);
                        }
                    });
                    break;
                case TYPE_SNAP_VIDEO_SEEN_MINE:
                case TYPE_SNAP_PICTURE_SEEN_MINE:
                    viewHolder.textView.setText(cachedViewType == TYPE_SNAP_VIDEO_SEEN_MINE ? packet.snapVideoMessage.text : packet.snapPictureMessage.text);
                    viewHolder.iconView.setImageResource(cachedViewType == TYPE_SNAP_VIDEO_SEEN_MINE ? R.drawable.ic_message_video_icon : R.drawable.ic_message_picture_icon);
                    // Seen snaps have no background and ignore taps.
                    viewHolder.rootView.setBackground(null);
                    viewHolder.rootView.setClickable(false);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    break;
                case TYPE_SNAP_VIDEO_SEEN_ADDRESSEE:
                case TYPE_SNAP_PICTURE_SEEN_ADDRESSEE:
                    viewHolder.textView.setText(cachedViewType == TYPE_SNAP_VIDEO_SEEN_ADDRESSEE ? packet.snapVideoMessage.text : packet.snapPictureMessage.text);
                    viewHolder.rootView.setBackground(null);
                    viewHolder.rootView.setClickable(false);
                    viewHolder.iconView.setImageResource(cachedViewType == TYPE_SNAP_VIDEO_SEEN_ADDRESSEE ? R.drawable.ic_message_video_icon : R.drawable.ic_message_picture_icon);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    break;
                case TYPE_SNAP_PICTURE_UNSEEN_ADDRESSEE:
                    viewHolder.textView.setText(packet.snapPictureMessage.title);
                    viewHolder.sourceView.setText(packet.snapPictureMessage.subtitle);
                    viewHolder.iconView.setImageResource(R.drawable.ic_message_picture_icon);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_text_addressee));
                    viewHolder.rootView.setClickable(true);
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picture is fetched into Picasso's cache behind a HUD before the
                            // viewer opens. Then the packet is marked not openable locally, the
                            // server is told, and the packet it returns replaces the local one by
                            // id.
                            DialogManager.getInstance().showCancelableHud(context, false, null);
                            Picasso.with(context).load(packet.snapPictureMessage.snap_picture).fetch(new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    DialogManager.getInstance().dismissHud();
                                    Intent intent = new Intent(context, GenericImageViewActivity.class);
                                    intent.putExtra("imgURL", packet.snapPictureMessage.snap_picture);
                                    intent.putExtra("snapImage", true);
                                    intent.putExtra("snapInConversation", isSnapInConversation);
                                    startActivity(intent);
                                    AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_RECEIVED_SNAP_PHOTO_TAPPED, null);
                                    AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_VIEW_SCREEN_OPENED, null);
                                    // The local flag flips before the server answers. The row then
                                    // rebinds as a seen, non-clickable row and cannot be opened
                                    // again while the request runs.
                                    packet.snapPictureMessage.openable = false;
                                    notifyDataSetChanged();
                                    new ScorpApi().openConversationSnap(context, conversation.id, packet.id, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String result) {
                                            if (isFinishing() || isDestroyed()) return;
                                            if (result != null && packets != null) {
                                                GenericBooleanResponse genericBooleanResponse = new Gson().fromJson(result, GenericBooleanResponse.class);
                                                if (genericBooleanResponse.success) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        Packet updatedPacket = new Gson().fromJson(jsonObject.getJSONObject("packet").toString(), Packet.class);
                                                        int matchIndex = -1;
                                                        for (int i = 0; i < packets.size(); i++) {
                                                            if (packets.get(i).id.longValue() == updatedPacket.id.longValue()) {
                                                                matchIndex = i;
                                                                break;
                                                            }
                                                        }
                                                        // An id that is no longer in the list is ignored.
                                                        if (matchIndex != -1) {
                                                            packets.set(matchIndex, updatedPacket);
                                                            notifyDataSetChanged();
                                                        }
                                                    } catch (JSONException exception) {
                                                        exception.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }
                    });
                    break;
                case TYPE_SNAP_VIDEO_UNSEEN_ADDRESSEE:
                    viewHolder.textView.setText(packet.snapVideoMessage.title);
                    viewHolder.sourceView.setText(packet.snapVideoMessage.subtitle);
                    viewHolder.iconView.setImageResource(R.drawable.ic_message_video_icon);
                    setElapsedTimeText(viewHolder.timeView, packet.elapsedTime, packet.id);
                    viewHolder.rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_item_messasgedetail_type_text_addressee));
                    viewHolder.rootView.setClickable(true);
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            // Video snaps are downloaded to a file before playing;
                            // downloadSnapVideo handles the rest.
                            downloadSnapVideo(packet.id, packet.snapVideoMessage);
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_RECEIVED_SNAP_VIDEO_TAPPED, null);
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_VIEW_SCREEN_OPENED, null);
                        }
                    });
                    break;
            }
            loadOlderIfAtTop(position);
        }

        /**
         * Worked case: at 15:30, an elapsedTime of 3600 gives "14:30", while 90000 s goes to
         * Utils.formatElapsedTime. The label is computed on the first bind of each id only.
         */
        private void setElapsedTimeText(TextView timeView, Long elapsedTime, Long id) {
            CharSequence text = timeCache.get(id);
            if (text == null) {
                // packets younger than a day show the clock time
                if (elapsedTime < 86400) {
                    text = android.text.format.DateFormat.format("HH:mm", System.currentTimeMillis() - elapsedTime * 1000);
                } else {
                    text = Utils.getInstance().formatElapsedTime(elapsedTime, context);
                }
                timeCache.put(id, text);
                timeView.setText(text);
            } else {
                timeView.setText(text);
            }
        }

        /**
         * Merges by id. With ids 5 and 6 present and 6 and 7 arriving, only 7 is added. Packets
         * with a null id are always added, and duplicates inside newPackets are not compared with
         * each other. A null list just takes newPackets.
         */
        void appendPackets(ArrayList<Packet> newPackets) {
            if (packets == null) {
                packets = newPackets;
            } else {
                ArrayList<Packet> shouldAddPackets = new ArrayList<>();
                for (Packet newPacket : newPackets) {
                    Boolean shouldAdd = true;
                    for (Packet oldPacket : packets) {
                        if ((newPacket.id != null) && (oldPacket.id != null)) {
                            if (newPacket.id.longValue() == oldPacket.id.longValue()) {
                                shouldAdd = false;
                                break;
                            }
                        }
                    }
                    if (shouldAdd) shouldAddPackets.add(newPacket);
                }
                packets.addAll(shouldAddPackets);
            }
        }

        /**
         * Replaces the list, the cursor and the time cache together; used for
         * eraseExistingMessages responses.
         */
        void resetPackets(ConversationChatPacketResponse newResponse) {
            this.response = newResponse;
            this.packets = response.packets;
            this.timeCache = new LongSparseArray<>();
        }

        /**
         * A null list counts as empty.
         */
        @Override
        public int getItemCount() {
            if (packets == null) {
                return 0;
            }
            return packets.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PacketViewHolder packetViewHolder = (PacketViewHolder) viewHolder;
            bindItem(packetViewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        /**
         * Older packets load only when row 0 is bound, the list has at least two rows and nothing
         * else is loading.
         */
        private synchronized void loadOlderIfAtTop(int position) {
            if (getItemCount() < 2) return;
            if (position == 0) {
                if (!isLoading) {
                    loadOlderPackets();
                }
            }
        }

        public Packet getPacket(int position) {
            if (packets == null) {
                return null;
            }
            return packets.get(position);
        }

        /**
         * Nothing happens without a previous cursor. isLoading is raised here and cleared only by
         * the outer class's delayed scroll runnables, so another older page can load after one of
         * those has run.
         */
        private void loadOlderPackets() {
            if (response.meta != null) {
                if (response.meta.previous != null) {
                    isLoading = true;
                    new ScorpApi().getConversationPackets(MessageDetailActivity.this, conversation.id, response.meta, false, new ScorpApi.ConversationChatPacketResponseListener() {
                        @Override
                        public void onConversationPacketsLoaded(final ConversationChatPacketResponse conversationChatPacketResponse) {
                            if (conversationChatPacketResponse == null) return;
                            // Only the previous cursor is carried forward; the rest of
                            // response.meta stays as it was. The page is inserted ahead of the
                            // existing packets in the order received.
                            response.meta.previous = conversationChatPacketResponse.meta.previous;
                            packets.addAll(0, conversationChatPacketResponse.packets);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        /**
         * Downloads the snap video to snapVideo.mp4 in the videos directory, overwriting any
         * earlier file, behind a progress HUD whose cancel stops the download. On completion, the
         * player opens with that file, the packet is marked not openable, and the server's updated
         * packet replaces the local one.
         */
        private void downloadSnapVideo(final Long packetId, final SnapVideoMessage snapVideoMessage) {
            Uri downloadUri = Uri.parse(snapVideoMessage.snapVideo);
            final File directory = new File(Utils.getInstance().getVideosDirectory(context));
            // mkdir creates only the last level of the directory path.
            if (!directory.exists()) {
                directory.mkdir();
            }
            final Uri destinationUri = Uri.parse(Utils.getInstance().getVideosDirectory(context) + "/" + "snapVideo" + ".mp4");
            final ThinDownloadManager downloadManager = new ThinDownloadManager();
            com.thin.downloadmanager.DownloadRequest downloadRequest = new com.thin.downloadmanager.DownloadRequest(downloadUri)
                    .addCustomHeader("Auth-Token", "YourTokenApiKey")
                    .setRetryPolicy(new com.thin.downloadmanager.DefaultRetryPolicy())
                    .setDestinationURI(destinationUri)
                    .setPriority(com.thin.downloadmanager.DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new com.thin.downloadmanager.DownloadStatusListener() {
                        @Override
                        public void onDownloadComplete(int id) {
                            DialogManager.getInstance().dismissLoadingProgressHud();
                            // Releases the manager that was created for this single download.
                            downloadManager.release();
                            Intent intent = new Intent(context, SnapVideoPlayerActivity.class);
                            intent.putExtra("videoUrl", destinationUri.toString());
                            intent.putExtra("snapInConversation", isSnapInConversation);
                            context.startActivity(intent);
                            snapVideoMessage.openable = false;
                            notifyDataSetChanged();
                            new ScorpApi().openConversationSnap(context, conversation.id, packetId, new ScorpApi.GenericResponseListener() {
                                @Override
                                public void GenericResponseSuccess(String result) {
                                    if (isFinishing() || isDestroyed()) return;
                                    if (result != null && packets != null) {
                                        GenericBooleanResponse genericBooleanResponse = new Gson().fromJson(result, GenericBooleanResponse.class);
                                        if (genericBooleanResponse.success) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                Packet updatedPacket = new Gson().fromJson(jsonObject.getJSONObject("packet").toString(), Packet.class);
                                                int matchIndex = -1;
                                                for (int i = 0; i < packets.size(); i++) {
                                                    if (packets.get(i).id.longValue() == updatedPacket.id.longValue()) {
                                                        matchIndex = i;
                                                        break;
                                                    }
                                                }
                                                if (matchIndex != -1) {
                                                    packets.set(matchIndex, updatedPacket);
                                                    notifyDataSetChanged();
                                                }
                                            } catch (JSONException exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void GenericResponseFailed() {

                                }
                            });
                        }

                        @Override
                        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                            // 1008 is reported when the user cancels the download
                            if (context != null && errorCode != 1008) {
                                Toast.makeText(context, context.getString(R.string.error_warning), Toast.LENGTH_SHORT).show();
                            }
                            DialogManager.getInstance().dismissLoadingProgressHud();
                            downloadManager.release();
                        }

                        @Override
                        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                            // progress goes straight to the HUD as a percentage.
                            DialogManager.getInstance().updateLoadingProgressHud(progress);
                        }
                    });
            downloadManager.add(downloadRequest);
            // The HUD appears after the request is queued. Cancelling it cancels every download on
            // this manager, which holds only this one.
            DialogManager.getInstance().showLoadingProgressHud(context, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (downloadManager != null) {
                        downloadManager.cancelAll();
                    }
                }
            });
        }

        /**
         * Looks up every possible child view; bindItem uses only the fields that its view type
         * needs.
         */
        public class PacketViewHolder extends RecyclerView.ViewHolder {
            public TextView timeView;
            public TextView bioView;
            public TextView systemMessageView;
            public TextView textView;
            public TextView sourceView;
            public LinearLayout rootView;
            public ImageView iconView;

            public PacketViewHolder(View itemView) {
                super(itemView);
                rootView = (LinearLayout) itemView.findViewById(R.id.rootView);
                textView = (TextView) itemView.findViewById(R.id.text_textview);
                timeView = (TextView) itemView.findViewById(R.id.time_textview);
                bioView = (TextView) itemView.findViewById(R.id.bio_textview);
                systemMessageView = (TextView) itemView.findViewById(R.id.system_message_textview);
                sourceView = (TextView) itemView.findViewById(R.id.text_picture_source_textview);
                iconView = (ImageView) itemView.findViewById(R.id.icon_imageview);
            }
        }
    }

    private ImageView profileImageView;

    /**
     * Loads the "photo" extra, with a placeholder on error, and skips empty URLs. It shows
     * userName as the title in place of the action bar's own title.
     */
    private void setupToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        ImageView profileImageView = (ImageView) findViewById(R.id.profilePhoto);
        final String profileUrl = getIntent().getExtras().getString("photo");
        if (profileUrl != null && !profileUrl.isEmpty()) {
            Picasso.with(this).load(profileUrl).error(R.drawable.profile_dummy).into(profileImageView);
        }
        toolbarTitle.setText(getIntent().getExtras().getString("userName"));
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Stops polling and removes all four receivers, the keyboard callback, the banner and the
     * static native-ad timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelChatRefresh();
        unregisterAllReceivers();
        softKeyboard.unregisterSoftKeyboardCallback();
        if (facebookBannerAd != null) facebookBannerAd.destroy();
        if (nativeAdRefreshTimer != null) {
            nativeAdRefreshTimer.cancel();
            nativeAdRefreshTimer = null;
        }
    }

    /**
     * Hands the newest packet to Scorp under the conversation id before leaving. An
     * IllegalStateException from super falls back to finish().
     */
    @Override
    public void onBackPressed() {
        Packet lastPacket = getLastPacket();
        if (conversation != null && lastPacket != null) {
            Scorp.getInstance().putUnAddedConversationPacket(conversation.id, lastPacket);
        }
        try {
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
            finish();
        }
    }

    /**
     * Rebuilds the popup from the current conversation flags each time something changes. Item 10
     * (profile) is hidden for user_anonymous. Item 11 (follow) is added for private, not-followed
     * conversations not blocked by the user. Items 12 (block) and 13 (report) appear when you have
     * not blocked; item 14 (remove block) replaces them otherwise, and item 15 (delete) is always
     * added.
     */
    private void updateMoreMenu() {
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, moreOptionsButton);
        builder.addMenuItem(new com.shehabic.droppy.DroppyMenuSeparator());
        if (!conversation.user.blocked_by_you) {
            if (!conversation.type.equals("user_anonymous")) {
                builder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.message_detail_see_profile)).setId(10));
            }
            if (conversation.type.equals("private")) {
                if (!conversation.user.followed && !conversation.user.blocked_by_user) {
                    builder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.message_detail_follow)).setId(11));
                }
            }
            builder.setXOffset((int) getResources().getDimension(R.dimen.droppy_offset)).addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.message_detail_block)).setId(12));
            builder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.message_detail_report)).setId(13));
        } else {
            builder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.message_detail_remove_block)).setId(14));
        }
        builder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.message_detail_delete_conversation)).setId(15));
        builder.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                switch (id) {
                    case 10:
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_GO_PROFILE_FROM_MORE_TAPPED, null);
                        openUserProfile();
                        break;
                    case 11:
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_FOLLOW_FROM_MORE_TAPPED, null);
                        // followed is set before the server answers, so the rebuilt menu drops the
                        // follow item at once.
                        new ScorpApi().followUserWithView(MessageDetailActivity.this, 9, conversation.user.user.id, moreOptionsButton);
                        conversation.user.followed = true;
                        updateMoreMenu();
                        break;
                    case 12:
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BLOCK_FROM_MORE_TAPPED, null);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MessageDetailActivity.this);
                        dialog.setPositiveButton(getString(R.string.message_detail_block).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BLOCK_FROM_MORE_CONFIRMED, null);
                                blockUser();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BLOCK_FROM_MORE_CANCELED, null);
                            }
                        });
                        dialog.setMessage(R.string.message_detail_block_info).setTitle(getString(R.string.warning));
                        AlertDialog alert = dialog.create();
                        alert.show();
                        break;
                    case 13:
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_REPORT_FROM_MORE_TAPPED, null);
                        AlertDialog.Builder dialogReport = new AlertDialog.Builder(MessageDetailActivity.this);
                        dialogReport.setPositiveButton(getString(R.string.message_detail_report_and_block).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_REPORT_FROM_MORE_CONFIRMED, null);
                                reportAndBlockUser();
                            }
                        });
                        dialogReport.setNegativeButton(getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_REPORT_FROM_MORE_CANCELED, null);
                            }
                        });
                        dialogReport.setMessage(R.string.message_detail_block_info).setTitle(getString(R.string.warning));
                        AlertDialog alertReport = dialogReport.create();
                        alertReport.show();
                        break;
                    case 14:
                        AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_UNBLOCK_FROM_MORE_TAPPED, null);
                        AlertDialog.Builder dialogUnblock = new AlertDialog.Builder(MessageDetailActivity.this);
                        dialogUnblock.setPositiveButton(getString(R.string.message_detail_remove_block).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_UNBLOCK_FROM_MORE_CONFIRMED, null);
                                unblockUser();
                            }
                        });
                        dialogUnblock.setNegativeButton(getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_UNBLOCK_FROM_MORE_CANCELED, null);
                            }
                        });
                        dialogUnblock.setMessage(R.string.message_detail_unblock_info).setTitle(getString(R.string.warning));
                        AlertDialog alertUnblock = dialogUnblock.create();
                        alertUnblock.show();
                        break;
                    case 15:
                        if (conversation != null) {
                            AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_DELETE_CONVERSATION_FROM_MORE_TAPPED, null);
                        }
                        // Delete has no confirmation dialog. Success records the id with Scorp and
                        // closes the screen; failure does nothing.
                        new ScorpApi().deleteConversation(MessageDetailActivity.this, conversation.id, new ScorpApi.GenericResponseListener() {
                            @Override
                            public void GenericResponseSuccess(String result) {
                                GenericBooleanResponse genericBooleanResponse = new Gson().fromJson(result, GenericBooleanResponse.class);
                                if (genericBooleanResponse != null && genericBooleanResponse.success) {
                                    Scorp.getInstance().addDeletedConversation(conversation.id);
                                    finish();
                                }
                            }

                            @Override
                            public void GenericResponseFailed() {

                            }
                        });
                        break;
                }
            }
        });
        moreMenu = builder.build();
    }

    /**
     * Keeps the open conversation in line with follow and block changes broadcast by other
     * screens. Both receivers ignore broadcasts for other user ids.
     */
    private void registerFollowBlockReceivers() {
        followStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as false and 0 here.
                Boolean followed = intent.getExtras().getBoolean("followed");
                Integer followId = intent.getExtras().getInt("userId");
                if (conversation != null && (conversation.user.user.id == followId.intValue())) {
                    conversation.user.followed = followed;
                    updateMoreMenu();
                }
            }
        };
        registerAppReceiver(followStatusReceiver, new IntentFilter("update_follow_status"));
        blockStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean blocked = intent.getExtras().getBoolean("blocked");
                Integer member = intent.getExtras().getInt("userId");
                MessagingPermission permission = intent.getExtras().getParcelable("messagingPermission");
                // Mirrors the success handling of blockUser and unblockUser, including the Scorp
                // set updates, for a broadcast that carries the new messaging permission.
                if (conversation != null && (conversation.user.user.id == member.intValue())) {
                    if (blocked) {
                        if (messageInput != null) {
                            if (permission != null) {
                                conversation.messagingPermission = permission;
                                if (!permission.allowed) {
                                    messageInput.setText(permission.reason);
                                }
                                messageInput.setEnabled(permission.allowed);
                                sendButton.setEnabled(permission.allowed);
                                conversation.user.blocked_by_you = true;
                                updateMoreMenu();
                            }
                        }
                        initialActionsLayout.setVisibility(View.GONE);
                        Scorp.getInstance().addBlockedConversation(conversation.id);
                        Scorp.getInstance().removeUnBlockedConversation(conversation.id);
                    } else {
                        if (messageInput != null) {
                            if (permission != null) {
                                conversation.messagingPermission = permission;
                                if (!permission.allowed) {
                                    messageInput.setText(permission.reason);
                                } else {
                                    messageInput.setText("");
                                }
                                messageInput.setEnabled(permission.allowed);
                                sendButton.setEnabled(permission.allowed);
                                conversation.user.blocked_by_you = false;
                                updateMoreMenu();
                            }
                        }
                        initialActionsLayout.setVisibility(View.GONE);
                        Scorp.getInstance().removeBlockedConversation(conversation.id);
                        Scorp.getInstance().addUnBlockedConversation(conversation.id);
                    }
                }
            }
        };
        registerAppReceiver(blockStatusReceiver, new IntentFilter("update_block_status"));
    }

    /**
     * Each unregister is wrapped, so one failure does not skip the rest, and the snap receivers
     * are removed last.
     */
    private void unregisterAllReceivers() {
        if (followStatusReceiver != null) {
            try {
                unregisterReceiver(followStatusReceiver);
            } catch (Exception ignore) {
            }
        }
        if (blockStatusReceiver != null) {
            try {
                unregisterReceiver(blockStatusReceiver);
            } catch (Exception ignore) {
            }
        }
        unregisterSnapReceivers();
    }

    /**
     * A user_anonymous conversation never opens the profile, which matches the menu hiding that
     * item.
     */
    private void openUserProfile() {
        if (conversation != null) {
            if (!conversation.type.equals("user_anonymous")) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("user_id", conversation.user.user.id);
                intent.putExtra("tooltip", true);
                intent.putExtra("fromMessage", true);
                intent.putExtra("self_anonymous", conversation.type.equals("self_anonymous"));
                startActivity(intent);
            }
        }
    }

    public void onPickImageRequested() {
        openImagePicker();
    }

    /**
     * Shows a GET_CONTENT chooser with the media-store PICK intent added as an extra option; the
     * chosen image returns with REQUEST_PICK_IMAGE. If no app can handle it, an error toast
     * appears instead.
     */
    private void openImagePicker() {
        try {
            Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
            intentGallery.setType("image/*");
            Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentImage.setType("image/*");
            Intent chooser = Intent.createChooser(intentGallery, getString(R.string.select_photo));
            Intent[] intentArray = new Intent[]{intentImage};
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooser, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so the dispatcher can run the pending permission-gated action.
        MessageDetailActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Gallery picks and camera shots both go to the preview screen, and its OK result starts
     * uploadPicture with the source the preview returns. A non-OK preview may ask to retake, which
     * restarts the pick, and every non-OK result drops the pending picture.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if (responseCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String path = Utils.getPathFromUri(MessageDetailActivity.this, selectedImageUri);
                    Intent imagePreviewIntent = new Intent(MessageDetailActivity.this, MessagePhotoImagePreviewActivity.class);
                    // When no file path can be resolved, the preview gets the content URI as a
                    // string instead.
                    if (path == null) {
                        imagePreviewIntent.putExtra("uriPath", selectedImageUri.toString());
                    } else {
                        imagePreviewIntent.putExtra("path", path);
                    }
                    imagePreviewIntent.putExtra("imageSource", SOURCE_GALLERY);
                    startActivityForResult(imagePreviewIntent, REQUEST_PREVIEW);
                } else {
                    Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CAMERA) {
                // The camera branch reads CameraContentDemo.jpeg from the app's files directory
                // and rewrites it in place.
                File file = new File(getFilesDir().getAbsolutePath(), "CameraContentDemo.jpeg");
                try {
                    android.media.ExifInterface exif = new android.media.ExifInterface(
                            file.getAbsolutePath());
                    int orientation = exif.getAttributeInt(
                            android.media.ExifInterface.TAG_ORIENTATION, 1);
                    int rotate = 0;

                    // Turns the EXIF orientation into degrees. 270 maps to -90, which is the same
                    // turn, and orientation 1 or any other value leaves it at 0.
                    switch (orientation) {
                        case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = -90;
                            break;
                        case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                    }
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    Bitmap scaled = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
                    Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix,
                            true);
                    // The rotated image overwrites the same file at JPEG quality 100, so the
                    // preview reads an upright picture.
                    FileOutputStream outputStream = new FileOutputStream(file.getAbsolutePath());
                    rotated.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    rotated.recycle();
                    b.recycle();
                    Intent imagePreviewIntent = new Intent(MessageDetailActivity.this, MessagePhotoImagePreviewActivity.class);
                    imagePreviewIntent.putExtra("path", file.getAbsolutePath());
                    imagePreviewIntent.putExtra("imageSource", SOURCE_CAMERA);
                    startActivityForResult(imagePreviewIntent, REQUEST_PREVIEW);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_PREVIEW) {
                // The preview's OK result has to carry imageSource. uploadPicture then reads the
                // image from bitmap.jpeg.
                uploadPicture(data.getExtras().getInt("imageSource"), false);
            }
        } else {
            if (requestCode == REQUEST_PREVIEW) {
                if (data != null) {
                    if (data.getExtras().getBoolean("shouldRetake", false)) {
                        MessageDetailActivityPermissionsDispatcher.pickImageWithCheck(this);
                    }
                }
            }
            pendingBitmap = null;
            pendingImageSource = -1;
        }
    }

    /**
     * Reads bitmap.jpeg from the app's private files, saves a copy as imageToSend and posts it as
     * the multipart field "picture" on a Volley queue made for this upload. The URL is the server
     * base plus /v110/conversation/ and the id, then send_snap_picture or send_picture with
     * ?source=. For conversation 42 from the gallery, it ends in
     * /v110/conversation/42/send_picture/?source=1.
     */
    private void uploadPicture(int source, final boolean isSnap) {
        isSnapUploading = true;
        try {
            FileInputStream fs = openFileInput("bitmap.jpeg");
            pendingBitmap = BitmapFactory.decodeStream(fs);
            pendingImageSource = source;
            fs.close();

            // A file that does not decode returns quietly, before the bar is shown.
            if (pendingBitmap == null) return;
            if (isFinishing() || isDestroyed()) return;
            uploadProgressBar.setVisibility(View.VISIBLE);
            // Polling stops during the upload, and the fetch in handleSendResponse starts it
            // again.
            cancelChatRefresh();
            final File file = Utils.getInstance().saveBitmapAsJpeg(this, pendingBitmap, "imageToSend");
            // Each upload gets its own queue, and both listeners stop it when the request ends.
            final RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            Response.Listener listener = new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    onUploadSuccess((String) response);
                }

                public void onUploadSuccess(String result) {
                    LogManager.getInstance().logDebug("UPLOAD", "Success");
                    requestQueue.stop();
                    if (isFinishing() || isDestroyed()) return;
                    handleSendResponse(2, isSnap, result);
                    // bitmap.jpeg is deleted only after a successful send, so the retry dialog can
                    // read it again.
                    if (new Gson().fromJson(result, GenericBooleanResponse.class).success) {
                        deleteFile("bitmap.jpeg");
                    }
                    isSnapUploading = false;
                    uploadProgressBar.setVisibility(View.GONE);
                    AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this,
                            AnalyticsHelper.LogDestination.FIREBASE, conversation.type.equals("self_anonymous")
                                    ? AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_SEND_SUCCESS_USER_ANONYMOUS
                                    : AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_SEND_SUCCESS_USER_REAL, null);
                    AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this,
                            AnalyticsHelper.LogDestination.FIREBASE, isSnap ? AnalyticsHelper.ANALYTIC_CONVERSATION_SNAP_PHOTO_SENT_SUCCESS : AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_SEND_SUCCESS, null);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LogManager.getInstance().logDebug("UPLOAD", "failed");
                    // The failure event is logged before the lifecycle check, so it is recorded
                    // even when the screen has closed.
                    requestQueue.stop();
                    volleyError.printStackTrace();
                    AnalyticsHelper.getInstance().logToDestination(MessageDetailActivity.this,
                            AnalyticsHelper.LogDestination.FIREBASE, isSnap ? AnalyticsHelper.ANALYTIC_CONVERSATION_SNAP_PHOTO_SENT_FAILED : AnalyticsHelper.ANALYTIC_CONVERSATION_PHOTO_SEND_FAILED, null);
                    try {
                        if (isFinishing() || isDestroyed()) return;
                        isSnapUploading = false;
                        uploadProgressBar.setVisibility(View.GONE);
                        // Retry calls uploadPicture again with the kept source and the same snap
                        // flag.
                        AlertDialog alertDialog = new AlertDialog.Builder(MessageDetailActivity.this).setTitle(R.string.error).setMessage(R.string.no_connection_try_again).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadPicture(pendingImageSource, isSnap);
                            }
                        }).create();
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            };
            com.android.volley.request.SimpleMultiPartRequest request = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + "/v110/conversation/" + conversation.id + "/" + (isSnap ? "send_snap_picture" : "send_picture") + "/?source=" + source, listener, errorListener);
            request.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener() {
                @Override
                public void onProgress(long oldValue, long newValue) {
                    LogManager.getInstance().logDebug("UPLOAD", newValue + "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The bar shows the ratio of the two values as a percentage: 250 and 1000
                        // give 25.
                        uploadProgressBar.setProgress((int) (((float) oldValue / (float) newValue) * 100), true);
                    } else {
                        uploadProgressBar.setProgress((int) (((float) oldValue / (float) newValue) * 100));
                    }
                }
            });
            request.setFixedStreamingMode(true);
            request.addFile("picture", file.getAbsolutePath());
            RequestManager requestManager = RequestManager.getInstance(this);
            request.setHeaders(requestManager.getHeaders(true, this));
            requestQueue.add(request);
            requestQueue.start();
        } catch (Exception e) {
            isSnapUploading = false;
            uploadProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public String getCrashlyticsName() {
        // Name this screen reports to BaseActivity.
        return "MESSAGE_DETAIL_ACTIVITY";
    }
}
