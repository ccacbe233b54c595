/*
 * Runs the app's main screen: five tab fragments behind a bottom navigation bar, a floating record
 * button, a bottom ad slot and badge counters kept current by broadcast receivers. onCreate sends
 * a user without an account to login, then builds the screen through setupMain, either at once
 * from the cached welcome response or after loadWelcome or the topic-category screen returns.
 * setupMain must run first because it finds the views, creates the fragments and the permission
 * handler, and then passes the launching intent to handleIntent. Links from intent data, the
 * "appLink" extra or the welcome launch options go through parseAppLink, which selects tabs,
 * pushes detail fragments after API calls or opens the recorder. Fragment state is shared through
 * activeFragment, currentTab, clearBackStack and lastShownFragment, which switchFragment,
 * onTabSelected, the back stack listener and popFragment all read and write.
 */
package com.lordavex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.GsonBuilder;
import com.lordavex.Constants;
import com.lordavex.R;
import com.lordavex.adapters.FeedAdapter;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.storage.PreferenceStore;
import com.lordavex.fragments.DiscoverFragment;
import com.lordavex.fragments.ExternalSoundFeedFragment;
import com.lordavex.fragments.FeedFragment;
import com.lordavex.fragments.MessageThreadsFragment;
import com.lordavex.fragments.NewProfileFragment;
import com.lordavex.fragments.NotificationsFragment;
import com.lordavex.fragments.TopicDetailFragment;
import com.lordavex.gcm.RegistrationIntentService;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.network.responsemodels.UnknownAppLink;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.PermissionHandler;
import com.lordavex.utils.RateDialogHelper;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VideoOpenLeaveMethodEnums;
import com.lordavex.views.CircleImageView;
import com.lordavex.views.CustomTipView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * The offset-change callback has an empty body here; tab selection is handled by onTabSelected,
 * which initBottomBar registers on the bottom bar.
 */
public class MainActivity extends BaseActivityWithProgress implements AppBarLayout.OnOffsetChangedListener, AHBottomNavigation.OnTabSelectedListener {

    /**
     * Created in setupMain, so the recorder-starting methods depend on setupMain having run.
     */
    private PermissionHandler permissionHandler;

    /**
     * Its click starts the recorder; onTabSelected shows it on the feed, discover and profile tabs
     * and hides it on the inbox and notifications tabs.
     */
    public FloatingActionButton fab;
    /**
     * Receives every activity result whose request code is neither 300 nor 11534, including the
     * 301 used by openPost.
     */
    private CallbackManager callbackManager;
    /**
     * Set only by showFragment; popFragment and removeCurrentFragment use it to remove the last
     * pushed fragment.
     */
    public Fragment lastShownFragment;


    /**
     * The five tab roots are created once in initFragments and reused; switchFragment hides and
     * shows them, or removes them after the back stack was cleared.
     */
    private FeedFragment feedFragment;
    private NewProfileFragment profileFragment;
    private DiscoverFragment discoverFragment;
    private NotificationsFragment notificationsFragment;
    private MessageThreadsFragment conversationFragment;
    /**
     * The fragment on screen. switchFragment, onTabSelected and the back stack listener set it. It
     * is null until the first switchFragment call, so that call hides nothing.
     */
    private Fragment activeFragment;

    private FrameLayout fragmentContainer;

    private SharedPreferences preferences;

    /**
     * Bottom bar position of the selected tab. It starts at 0 (feed), and getFragmentByTab maps it
     * to a root fragment.
     */
    private int currentTab;

    /**
     * Set by onTabSelected when it pops back stack entries; the next switchFragment then removes
     * the other tab roots instead of hiding the current one, and clears the flag again.
     */
    private boolean clearBackStack;
    private BroadcastReceiver notificationBadgeReceiver;
    private BroadcastReceiver conversationBadgeReceiver;
    private BroadcastReceiver shuffleReceiver;
    public AHBottomNavigation bottomNavigation;
    public List<Intent> pendingIntents;
    /**
     * Kept so showWarningDialog does not open a second dialog while one is still on screen.
     */
    private AlertDialog warningDialog;

    /**
     * Overwritten on every handleIntent call; it is null when the intent has no "appLink" extra.
     */
    private String appLink;

    private LinearLayout floatingTooltip;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_NEW_INTENT", this);

        // feedFragment is set only once setupMain has run, so an intent that arrives while the
        // welcome response or the topic selection is pending is skipped here. This method does not
        // call setIntent, so setupMain later handles the launching intent rather than this one.
        if (feedFragment != null) {

            // handle intent if app is already open
            handleIntent(intent);

            // Turns the record-button tooltip off in the cached welcome object and hides it. The
            // stored flag is set to false, and initViews reads that flag through
            // isPostCreateTooltipShown before it shows the tooltip on later launches.
            if (intent.hasExtra("change_floatingbutton_tooltip_visibility")) {
                WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(fab.getContext());

                welcome.settings.extra_options.post_create_button_floating_text.on = false;
                floatingTooltip.setVisibility(View.GONE);
                Scorp.getInstance().setPostCreateTooltipShown(MainActivity.this, false);
            }
        }


    }

    /**
     * Filled in initBottomBar; the order of the items gives the positions used everywhere else: 0
     * feed, 1 inbox, 2 discover, 3 notifications, 4 profile.
     */
    private ArrayList<AHBottomNavigationItem> bottomTabs = new ArrayList<>();
    /**
     * -1 means no media index. startStopMotionWithTopic sets it, and it is consumed and reset to
     * -1 when a recorder intent carrying a topic is built.
     */
    private int pendingTopicIndex = -1;


    /**
     * Ad mode read from the welcome settings. 1 loads a native ad on every refresh, 2 loads a
     * banner once in setupMain, and any other value, including the default 0, shows no ad.
     */
    private int adType = 0;

    /**
     * Topic attached to the next recording. The record button and plain record links clear it. It
     * stays set across a permission request, because onRequestPermissionsResult calls
     * startStopMotion, which reads it.
     */
    public Topic selectedTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // Sends a sign-up analytics event when the singleton flag says the user arrived from
       // sign-up.
       if(Scorp.getInstance().fromSignUp)
       {
           AnalyticsHelper.getInstance().logEventWithUserType(this,AnalyticsHelper.SU_SIGN_UP_SUCCESS_MAIN_PAGE_SHOWN,null);
       }

        Scorp.getInstance().setFirstInstall(this, false);


        // The layout is set before super.onCreate.
        setContentView(R.layout.activity_main);


        super.onCreate(savedInstanceState);

        // if user is not authenticated return to login activity
        if (Scorp.getInstance().getCurrentUser(this) == null) {
            // Returning here skips all setup; the zero animations make the switch to login
            // immediate.
            Navigator.getInstance().openLogin(this, true);
            overridePendingTransition(0, 0);
            return;
        }

        // With a cached welcome response the screen is built synchronously, unless the settings
        // ask for topic-category selection first. That selection returns with request code 11534,
        // and onActivityResult then runs setupMain and refresh.
        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(this);
        if (welcome != null) {
            if (welcome.settings != null && welcome.settings.extra_options != null && welcome.settings.extra_options.show_topic_category_selection) {
                openTopicCategorySelection();
            } else {
                setupMain();
            }
        } else {
            // With no cached welcome response nothing is built yet. onResume's refresh fails
            // without the bottom bar, so loadWelcome calls refresh itself after setupMain.
            loadWelcome();
        }
    }


    /**
     * Starts the topic-category screen for a result. onActivityResult runs setupMain and refresh
     * for request code 11534 whatever the result code is.
     */
    private void openTopicCategorySelection() {
        Intent intent = new Intent(this, TopicCategorySelectionActivity.class);

        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(this);
        if (welcome != null && welcome.settings != null && welcome.settings.extra_options != null && welcome.settings.extra_options.topic_category_texts != null) {
            // The welcome text is optional; the activity is started without it when any part of
            // the chain is null.
            intent.putExtra("topic_category_text", welcome.settings.extra_options.topic_category_texts.welcome_text);
        }

        startActivityForResult(intent, 11534);

    }

    private void loadWelcome() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "GET_WELLCOME", this);

        // The progress HUD stays up until onReady has chosen a branch, and it is dismissed after
        // either branch.
        DialogManager.getInstance().showHud(this);
        Navigator.getInstance().startWithListener(this, new Navigator.WellcomeListener() {
            @Override
            public void onReady() {
                // Same decision as in onCreate, made on the freshly loaded response. Here refresh
                // runs right after setupMain because the earlier onResume refresh could not reach
                // the views.
                WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(MainActivity.this);
                if (welcome != null && welcome.settings != null && welcome.settings.extra_options != null && welcome.settings.extra_options.show_topic_category_selection) {
                    openTopicCategorySelection();
                } else {
                    setupMain();
                    refresh();
                }
                DialogManager.getInstance().dismissHud();

            }
        });

    }

    /**
     * Expects a non-null cached welcome response, because welcome.settings is read without a
     * check. It is called from onCreate, from loadWelcome's callback and after the topic-category
     * screen returns.
     */
    private void setupMain() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "CREATE", this);

        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(this);

        // The update dialog is shown whenever version_check is present, and the force flag is
        // passed through.
        if (welcome.settings != null && welcome.settings.extra_options != null && welcome.settings.extra_options.version_check != null) {
            WelcomeResponse.VersionCheck versionCheck = welcome.settings.extra_options.version_check;
            DialogManager.getInstance().showForceUpdateDialog(this, versionCheck.title, versionCheck.message, versionCheck.ok_button_text, versionCheck.cancel_button_text, versionCheck.force);
        }

        // is there any kind of ads that we need to show?
        try {
            // Any null in this chain throws and is swallowed, which leaves adType at its previous
            // value (0 on first use), so no ad is loaded.
            adType = welcome.settings.extra_options.ads.general_bottom_bar_ad_type;
        } catch (Exception e) {
        }

        // initialize permission handler
        permissionHandler = new PermissionHandler(this);
        // initialize shared preferences
        preferences = new PreferenceStore(getApplicationContext());

        // initialize pending intents
        pendingIntents = new ArrayList<>();

        // Keeps activeFragment in step with the back stack. switchFragment uses the same generated
        // name both as the back stack entry name and as the tag of a newly added fragment, so the
        // top entry's name finds that fragment. For example, entry "TopicDetailFragment417" finds
        // the fragment tagged "TopicDetailFragment417". With an empty stack the current tab's root
        // becomes active.
        this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int entryCount = getSupportFragmentManager().getBackStackEntryCount();
                int i = entryCount - 1;

                if (i != -1) {
                    String backEntry = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                    activeFragment = getSupportFragmentManager().findFragmentByTag(backEntry);
                } else {
                    activeFragment = getFragmentByTab();
                }
            }
        });

        // Order matters: the views must be found before the fragments, the bottom bar and the
        // tooltip are set up, and initFragments must run before the first switchFragment.
        findViews();

        initFragments();

        initBottomBar();

        // Resize the activity view when the keyboard is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();

        registerGcm();

        callbackManager = CallbackManager.Factory.create();

        // First switch: activeFragment is still null, so nothing is hidden, and the feed is added
        // with a generated tag and no back stack entry.
        switchFragment(this, feedFragment, Navigator.FragmentAnimation.FADE_OUT, false);

        // Runs after the feed and the bottom bar exist, because parseAppLink changes feedFragment
        // and selects tabs.
        handleIntent(getIntent());

        // load banner ad now
        if (adType == 2) {
            loadBannerAd(true);
        }

        // Any failure while reading the warning text is swallowed; a non-empty text is shown each
        // time setupMain runs.
        try {
            String warning_text = Scorp.getInstance().getWelcomeResponse(this).warning_text;
            if (warning_text != null && warning_text.length() > 0) {
                DialogManager.getInstance().showMessageDialog(R.string.warning, warning_text, MainActivity.this);
            }
        } catch (Exception e) {

        }
    }


    private void handleIntent(Intent intent) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "CHECK_FROM_NOTIFICATION", this);
        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(this);

        appLink = intent.hasExtra("appLink") ? intent.getStringExtra("appLink") : null;

        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            String uri = data.toString();
            parseAppLink(uri);
        } else if (appLink != null) {
            parseAppLink(appLink);
        } else if ((welcome != null && welcome.settings != null) && (welcome.settings.launch_options != null && welcome.settings.launch_options.containsKey("deep_link"))) {
            openDeepLinkFromLaunch();
            // The launch deep link is removed and the response is saved again, so it opens only
            // once and not on every later intent.
            welcome.settings.launch_options.remove("deep_link");
            Scorp.getInstance().saveWelcomeResponse(welcome, MainActivity.this);
        }


    }

    /**
     * Only a String value is parsed; any other type is ignored, although handleIntent still
     * removes the key.
     */
    private void openDeepLinkFromLaunch() {
        Object deepLink = Scorp.getInstance().getWelcomeResponse(this).settings.launch_options.get("deep_link");
        if (deepLink instanceof String) {
            String deepLinkStr = (String) deepLink;
            parseAppLink(deepLinkStr);
        }
    }

    private void parseAppLink(final String url) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "PARSE_APPLINK LINK :" + url, this);
        String prefix = "https://videoapp.example/";

        if (url.contains(prefix)) {

            String path = url.replaceFirst(prefix, "");

            String[] segments = path.split("/");


            if (segments.length > 0) {
                // Feed links keep the full URL as the tab name and select public 0, following 1 or
                // featured 2; any other second segment does nothing.
                if (segments[0].compareTo("feed") == 0) {
                    if (segments.length > 1) {
                        if (segments[1].compareTo("public") == 0) {
                            feedFragment.tabName = url;
                            feedFragment.setSelection(0);
                        } else if (segments[1].compareTo("following") == 0) {
                            feedFragment.tabName = url;
                            feedFragment.setSelection(1);
                        } else if (segments[1].compareTo("featured") == 0) {
                            feedFragment.tabName = url;
                            feedFragment.setSelection(2);
                        }
                    }
                } else if (segments[0].compareTo("discover") == 0) {
                    // The URL is handed over through the Scorp singleton, and selecting item 2
                    // switches to the discover tab.
                    if (segments.length > 1 && segments[1].compareTo("headlines") == 0) {
                        Scorp.getInstance().discoverDeepLink = url;
                        bottomNavigation.setCurrentItem(2);
                    }
                } else if (segments[0].compareTo("conversation") == 0) {
                    if (segments.length > 1 && segments[1].compareTo("inbox") == 0) {
                        bottomNavigation.setCurrentItem(1);
                    }
                } else if (segments[0].compareTo("headline") == 0) {
                    // A non-numeric id throws NumberFormatException, and the catch below then asks
                    // the server to resolve the whole path. The long id is narrowed to int for the
                    // API call.
                    if (segments.length > 1) {
                        try {
                            long tagId = Long.parseLong(segments[1]);

                            if (segments.length > 2) {
                                // Tab indexes are popular 0, trending 1 and recent 2. Without a
                                // third segment, or with any other word, nothing opens. Parse
                                // errors in the response are swallowed, and the failure callbacks
                                // do nothing.
                                if (segments[2].compareTo("popular") == 0) {
                                    new ScorpApi().getTopic(this, (int) tagId, Topic.TOPIC_ENUM_DEEP_LINK, -1, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String response) {
                                            try {
                                                JSONObject topicObject = new JSONObject(response).getJSONObject("topic");
                                                Topic topic = new GsonBuilder().create().fromJson(topicObject.toString(), Topic.class);
                                                TopicDetailFragment topicFragment = TopicDetailFragment.newInstance(topic, MainActivity.this);
                                                topicFragment.query = url;
                                                topicFragment.selectTab(0);
                                                // The detail screen goes on the back stack, so back
                                                // returns to the previous screen.
                                                switchFragment(MainActivity.this, topicFragment, Navigator.FragmentAnimation.FADE_OUT, true);

                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                } else if (segments[2].compareTo("recent") == 0) {
                                    new ScorpApi().getTopic(this, (int) tagId, Topic.TOPIC_ENUM_DEEP_LINK, -1, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String response) {
                                            try {
                                                JSONObject topicObject = new JSONObject(response).getJSONObject("topic");
                                                Topic topic = new GsonBuilder().create().fromJson(topicObject.toString(), Topic.class);
                                                TopicDetailFragment topicFragment = TopicDetailFragment.newInstance(topic, MainActivity.this);
                                                topicFragment.query = url;
                                                topicFragment.selectTab(2);
                                                switchFragment(MainActivity.this, topicFragment, Navigator.FragmentAnimation.FADE_OUT, true);

                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                } else if (segments[2].compareTo("trending") == 0) {
                                    new ScorpApi().getTopic(this, (int) tagId, Topic.TOPIC_ENUM_DEEP_LINK, -1, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String response) {
                                            try {
                                                JSONObject topicObject = new JSONObject(response).getJSONObject("topic");
                                                Topic topic = new GsonBuilder().create().fromJson(topicObject.toString(), Topic.class);
                                                TopicDetailFragment topicFragment = TopicDetailFragment.newInstance(topic, MainActivity.this);
                                                topicFragment.query = url;
                                                topicFragment.selectTab(1);
                                                switchFragment(MainActivity.this, topicFragment, Navigator.FragmentAnimation.FADE_OUT, true);

                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();


                            // Server fallback for a headline link whose id does not parse. A
                            // non-empty fallback_url is parsed again; otherwise a user link opens
                            // that profile.
                            new ScorpApi().handleUnknownAppLink(MainActivity.this, path, new ScorpApi.UnknownAppLinkListener() {

                                @Override
                                public void onUnknownAppLinkSuccess(UnknownAppLink response) {
                                    // run parse app link again
                                    if (response != null && response.data != null) {

                                        if (response.data.fallback_url != null && !response.data.fallback_url.isEmpty()) {
                                            parseAppLink(response.data.fallback_url);
                                        } else if (response.data.user_applink != null && response.data.user_applink.user != null) {

                                            // tab "likes" selects profile tab 1 and anything else
                                            // tab 0; open_first_post true gives the filter
                                            // ".../user/?o=1". For example, tab "likes" with
                                            // open_first_post false opens tab 1 with "?o=0".
                                            int tabIndex = (response.data.user_applink.tab != null && !response.data.user_applink.tab.isEmpty() && response.data.user_applink.tab.compareTo("likes") == 0) ? 1 : 0;

                                            String tabFilter = "https://videoapp.example/user/?o=" + (response.data.user_applink.open_first_post ? "1" : "0");

                                            openUserProfile(response.data.user_applink.user, tabIndex, tabFilter);
                                        }
                                    }
                                }

                                @Override
                                public void onUnknownAppLinkFailed() {

                                }
                            });
                        }
                    }
                } else if (segments[0].compareTo("audio") == 0) {
                    // Audio links follow the headline pattern, with the same tab mapping (popular
                    // 0, trending 1, recent 2). A non-numeric id is only printed, with no server
                    // fallback.
                    if (segments.length > 1) {
                        try {
                            long tagId = Long.parseLong(segments[1]);

                            if (segments.length > 2) {
                                if (segments[2].compareTo("popular") == 0) {
                                    new ScorpApi().getAudio(this, (int) tagId, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String response) {
                                            try {
                                                JSONObject audioObject = new JSONObject(response).getJSONObject("audio");
                                                SoundCategoryDetail soundCategoryDetail = new GsonBuilder().create().fromJson(audioObject.toString(), SoundCategoryDetail.class);
                                                // This local variable hides the feedFragment field
                                                // inside the callback, so the tab's feed fragment is
                                                // left untouched.
                                                ExternalSoundFeedFragment feedFragment = ExternalSoundFeedFragment.newInstance(soundCategoryDetail, MainActivity.this);
                                                feedFragment.categoryTag = url;
                                                feedFragment.selectTab(0);
                                                switchFragment(MainActivity.this, feedFragment, Navigator.FragmentAnimation.FADE_OUT, true);

                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                } else if (segments[2].compareTo("recent") == 0) {
                                    new ScorpApi().getAudio(this, (int) tagId, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String response) {
                                            try {
                                                JSONObject audioObject = new JSONObject(response).getJSONObject("audio");
                                                SoundCategoryDetail soundCategoryDetail = new GsonBuilder().create().fromJson(audioObject.toString(), SoundCategoryDetail.class);
                                                ExternalSoundFeedFragment feedFragment = ExternalSoundFeedFragment.newInstance(soundCategoryDetail, MainActivity.this);

                                                feedFragment.categoryTag = url;
                                                feedFragment.selectTab(2);
                                                switchFragment(MainActivity.this, feedFragment, Navigator.FragmentAnimation.FADE_OUT, true);

                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                } else if (segments[2].compareTo("trending") == 0) {
                                    new ScorpApi().getAudio(this, (int) tagId, new ScorpApi.GenericResponseListener() {
                                        @Override
                                        public void GenericResponseSuccess(String response) {
                                            try {
                                                JSONObject audioObject = new JSONObject(response).getJSONObject("audio");
                                                SoundCategoryDetail soundCategoryDetail = new GsonBuilder().create().fromJson(audioObject.toString(), SoundCategoryDetail.class);
                                                ExternalSoundFeedFragment feedFragment = ExternalSoundFeedFragment.newInstance(soundCategoryDetail, MainActivity.this);
                                                feedFragment.categoryTag = url;
                                                feedFragment.selectTab(1);
                                                switchFragment(MainActivity.this, feedFragment, Navigator.FragmentAnimation.FADE_OUT, true);

                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void GenericResponseFailed() {

                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (segments[0].equals(Constants.SUFFIX)) {

                    try {
                        // A link with no segment after the suffix throws here and is swallowed by
                        // the catch below, so nothing opens.
                        String postId = segments[1];

                        new ScorpApi().getPostById(MainActivity.this, postId, new ScorpApi.GenericResponseListener() {
                            @Override
                            public void GenericResponseSuccess(String response) {
                                try {
                                    JSONObject postObject = new JSONObject(response).getJSONObject("post");
                                    Post post = new GsonBuilder().create().fromJson(postObject.toString(), Post.class);

                                    // After the fetch, exactly two segments open the post and
                                    // exactly three open its reactions; the third segment's text
                                    // is not checked.
                                    if (segments.length == 2) {
                                        openPost(post);
                                    } else if (segments.length == 3) {
                                        openReactions(post);
                                    }

                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            public void GenericResponseFailed() {

                            }
                        });
                    }
                    catch(Exception ex)
                    {
                        // do nothing
                    }
                } else if (path.contains(Constants.RECORD_KEY)) {
                    if (path.contains(Constants.TID_KEY)) {

                        try {
                            URL url2 = new URL(url);
                            Map<String, List<String>> params = Utils.parseQueryParams(url2);
                            if (params != null && params.containsKey(Constants.TID_KEY)) {
                                // When the topic id parameter repeats, only its first value is
                                // used.
                                String tidStr = params.get(Constants.TID_KEY).get(0);
                                int tId = Integer.parseInt(tidStr);

                                // The recorder opens only after the topic arrives; on failure, or
                                // if the response does not parse, nothing opens.
                                new ScorpApi().getTopic(this, tId, Topic.TOPIC_ENUM_NONE, -1, new ScorpApi.GenericResponseListener() {
                                    @Override
                                    public void GenericResponseSuccess(String response) {
                                        try {
                                            JSONObject topicObject = new JSONObject(response).getJSONObject("topic");

                                            Topic topic = new GsonBuilder().create().fromJson(topicObject.toString(), Topic.class);
                                            selectedTopic = topic;

                                            Bundle bundle = new Bundle();
                                            bundle.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_PUSH_NOTIFICATION_KEY);

                                            AnalyticsHelper.getInstance().logToDestination(MainActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, bundle);

                                            startStopMotion();

                                        } catch (Exception ex) {
                                        }
                                    }

                                    @Override
                                    public void GenericResponseFailed() {

                                    }
                                });


                            }

                        } catch (MalformedURLException | NumberFormatException e) {
                            // A bad URL or a non-numeric topic id is reported to Crashlytics
                            // together with the link, and the recorder is not opened.
                            Crashlytics.log(url);
                            Crashlytics.logException(e);
                            e.printStackTrace();

                        }

                    } else {
                        // A record link without a topic id clears any earlier topic before the
                        // recorder opens.
                        selectedTopic = null;


                        Bundle bundle = new Bundle();
                        bundle.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_PUSH_NOTIFICATION_KEY);

                        AnalyticsHelper.getInstance().logToDestination(MainActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, bundle);

                        startStopMotion();
                    }

                } else if (path.contains("me/notifications")) {
                    // open notifications tab
                    bottomNavigation.setCurrentItem(3);
                    try {
                        URL url2 = new URL(url);
                        Utils.parseQueryParams(url2);

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // setCurrentItem has already switched to the tab; a second switch before that
                    // transaction runs would add the fragment twice.


                } else {

                    // Any other prefixed path is resolved by the server and handled exactly like
                    // the headline fallback above.
                    new ScorpApi().handleUnknownAppLink(MainActivity.this, path, new ScorpApi.UnknownAppLinkListener() {

                        @Override
                        public void onUnknownAppLinkSuccess(UnknownAppLink response) {
                            // run parse app link again
                            if (response != null && response.data != null) {
                                if (response.data.fallback_url != null && !response.data.fallback_url.isEmpty()) {
                                    parseAppLink(response.data.fallback_url);
                                } else if (response.data.user_applink != null && response.data.user_applink.user != null) {
                                    int tabIndex = (response.data.user_applink.tab != null && !response.data.user_applink.tab.isEmpty() && response.data.user_applink.tab.compareTo("likes") == 0) ? 1 : 0;

                                    String tabFilter = "https://videoapp.example/user/?o=" + (response.data.user_applink.open_first_post ? "1" : "0");

                                    openUserProfile(response.data.user_applink.user, tabIndex, tabFilter);
                                }
                            }
                        }

                        @Override
                        public void onUnknownAppLinkFailed() {

                        }
                    });
                }
            }
        }
    }

    private void openReactions(Post post) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "GO_REACTIONS", this);

        Intent intent = new Intent(this, ReactionsActivity.class);
        // The post travels as an intent extra, unlike openPost, which hands it over through the
        // singleton.
        intent.putExtra("post", post);

        startActivity(intent);
    }

    /**
     * Puts the single post into a one-element FeedResponse on the Scorp singleton along with the
     * feed type fields; only the start index 0 goes in the extras. Request code 301 is not matched
     * in onActivityResult, so its result goes to callbackManager.
     */
    private void openPost(Post post) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "GO_POST", this);
        Scorp.getInstance().feedOpenMethod = VideoOpenLeaveMethodEnums.VIDEO_OPEN_METHOD_AUTOMATIC;
        Bundle bundle = new Bundle();

        List<Post> postList = new ArrayList<>();
        postList.add(post);

        FeedResponse response = new FeedResponse(postList);
        Scorp.getInstance().videoPosts = response;
        Scorp.getInstance().feedType = FeedAdapter.FeedType.FEED_NOTIF;
        Scorp.getInstance().feedId = 100;
        Scorp.getInstance().from = FeedAdapter.FeedType.FEED_NOTIF;

        bundle.putInt("first_index", 0);

        Intent intent = new Intent(MainActivity.this, PostActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, 301);
    }

    private void openUserProfile(Profile user, int tabId, String tabName) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "GO_USER_PROFILE WITH PROFILE AND TAB ID:" + user.user.id, this);

        // The profile opens on the requested tab with the filter URL, is pushed on the back stack
        // and becomes lastShownFragment.
        NewProfileFragment profileFragment1 = NewProfileFragment.newInstanceWithTab(user.user.id, tabId);
        profileFragment1.tabFilter = tabName;

        showFragment(profileFragment1, true);
    }

    // register gcm service.
    private void registerGcm() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "REGISTER_GCM", this);

        // Registration is skipped, with a toast, when Play services are unavailable.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    // check if play services is enabled.
    private boolean checkPlayServices() {
        // Any code other than SUCCESS, including errors the user could resolve, shows a toast and
        // returns false; no resolution dialog is offered.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Toast.makeText(this, R.string.notification_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    private void initViews() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "INIT_VIEWS", this);

        // wire up a click listener for the fab
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap logs the open source, clears any topic and starts a plain recording.
                Bundle bundle = new Bundle();
                bundle.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FLOATING_BUTTON_KEY);

                AnalyticsHelper.getInstance().logToDestination(MainActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, bundle);

                selectedTopic = null;
                startStopMotion();


                WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(fab.getContext());

                // With behavior 1 the first tap turns the tooltip off for good, both in memory and
                // in stored preferences.
                if (welcome != null && welcome.settings != null && welcome.settings.extra_options != null && welcome.settings.extra_options.post_create_button_floating_text != null && welcome.settings.extra_options.post_create_button_floating_text.behavior == 1) {
                    welcome.settings.extra_options.post_create_button_floating_text.on = false;
                    floatingTooltip.setVisibility(View.GONE);
                    // tooltip will be invisible for next launches
                    Scorp.getInstance().setPostCreateTooltipShown(MainActivity.this, false);
                }

            }
        });

        // Read without a null check; setupMain has already dereferenced the same response.
        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(this);

        // initialize tooltip texts.
        if (welcome.settings != null && welcome.settings.extra_options != null && welcome.settings.extra_options.post_create_button_floating_text != null && welcome.settings.extra_options.post_create_button_floating_text.on) {
            CustomTipView customTip = (CustomTipView) findViewById(R.id.lyt_floatingbutton_tooltip_custom);
            customTip.setText(welcome.settings.extra_options.post_create_button_floating_text.text);

            // The tooltip shows only while the stored flag is true, and it hides itself after 3000
            // ms. Clearing the flag then means it appears on one launch only.
            if (Scorp.getInstance().isPostCreateTooltipShown(this)) {
                floatingTooltip.setVisibility(View.VISIBLE);
                floatingTooltip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        floatingTooltip.setVisibility(View.GONE);
                        // tooltip will be invisible for next launches
                        Scorp.getInstance().setPostCreateTooltipShown(MainActivity.this, false);
                    }
                }, 3000);
            }
        }

        // A non-zero initial badge from the welcome response replaces the stored count before the
        // notifications badge is redrawn.
        if (welcome.initial_notification_badge != 0) {
            Scorp.getInstance().setBadgeCount(this, welcome.initial_notification_badge);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotificationBadge();
                }
            });
        }
    }

    public void startStopMotion() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "START_STOP_MOTIN_ACTIVITY", this);
        // Null sound and -1 leave the extras to selectedTopic and pendingTopicIndex.
        startStopMotionWithSound(null, -1);
    }

    /**
     * "Use this sound" on a sound page shown here (audio app link): the recorder starts with the
     * sound and, under "f", its index instead of the topic; unlike the topic, the sound is not kept
     * over a permission request. With a null sound this is startStopMotion.
     */
    public void startStopMotionWithSound(SoundCategoryDetail sound, int mediaIndex) {
        List<String> missingPermissions = permissionHandler.getMissingPermissions();

        // Checks run in order: missing permissions first, then a running upload, and only then the
        // recorder launch. A permission request drops the sound, because the result handler calls
        // startStopMotion.
        if (missingPermissions.size() > 0) {
            requestCameraPermission(missingPermissions);
        } else if (Scorp.getInstance().isUploading) {
            showWarningDialog(getString(R.string.video_wait_upload_warning));
        } else {
            Intent recorder = new Intent(this, StopMotionActivityWithCameraSwitch.class);

            // A sound takes precedence over the topic; pendingTopicIndex is then left untouched
            // for a later topic launch.
            if (sound != null) {
                recorder.putExtra("externalAudio", sound);
                recorder.putExtra("f", mediaIndex);
            } else if (selectedTopic != null) {
                recorder.putExtra("topic_json", selectedTopic);
                // The index is used once; resetting it keeps it off later recordings with the same
                // topic.
                if (pendingTopicIndex != -1) {
                    recorder.putExtra("f", pendingTopicIndex);
                    pendingTopicIndex = -1;
                }
            }

            startActivity(recorder);
        }
    }

    /**
     * The topic and index are stored before the checks so they survive a permission request. For
     * example, topic T with index 3 and a missing camera permission leads to a request; once it is
     * granted, startStopMotion sends topic_json T and f 3 and resets the index to -1.
     */
    public void startStopMotionWithTopic(Topic topic, int mediaIndex) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "START_STOP_MOTION_ACTIVITY WITH TOPIC", this);
        pendingTopicIndex = mediaIndex;
        selectedTopic = topic;

        List<String> missingPermissions = permissionHandler.getMissingPermissions();

        if (missingPermissions.size() > 0) {
            requestCameraPermission(missingPermissions);
        } else if (Scorp.getInstance().isUploading) {
            showWarningDialog(getString(R.string.video_wait_upload_warning));
        } else {
            Intent recorder = new Intent(this, StopMotionActivityWithCameraSwitch.class);

            if (topic != null) {
                recorder.putExtra("topic_json", topic);
                if (pendingTopicIndex != -1) {
                    recorder.putExtra("f", pendingTopicIndex);
                    pendingTopicIndex = -1;
                }
            }

            startActivity(recorder);
        }
    }

    /**
     * Request code 0 is matched in onRequestPermissionsResult. The camera rationale is checked
     * before the microphone one, and every branch requests the whole missing list.
     */
    private void requestCameraPermission(final List<String> permissions) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "REQUEST_CAMERA_PERMISSION", this);

        // Camera permission was denied before
        // Show an alert dialog explaining why the permission is needed
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            permissionHandler.createWarningDialog(getString(R.string.permission_camera_warning))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 0 /*REQUEST_CODE*/);
                        }
                    }).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            permissionHandler.createWarningDialog(getString(R.string.permission_microphone_warning))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 0 /*REQUEST_CODE*/);
                        }
                    }).show();
        } else {
            // No rationale needed, ask for the permissions directly
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0 /*REQUEST_CODE*/);
        }
    }

    private void initFragments() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "INIT_FRAGMENTS", this);

        feedFragment = new FeedFragment();
        // The profile tab shows the saved user id of the signed-in user.
        profileFragment = NewProfileFragment.newInstance(Scorp.getInstance().getSavedUserId(this));
        discoverFragment = DiscoverFragment.newInstance();
        notificationsFragment = NotificationsFragment.newInstance();
        conversationFragment = MessageThreadsFragment.newInstance();
    }


    /**
     * Fills the native ad views from the loaded ad and registers the title, button and icon as
     * clickable. Clearing the AdChoices container keeps repeated loads from stacking icons.
     */
    private void showNativeAd(NativeAd nativeAd) {

        RelativeLayout layoutContainer = (RelativeLayout) findViewById(R.id.rlt_native_containerView);

        CircleImageView nativeAdChannelIcon = (CircleImageView) findViewById(R.id.imgNativeAdvertiserIcon);

        TextView nativeAdTitle = (TextView) findViewById(R.id.txtNativeAdTitle);

        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_native_choices_container);

        Button nativeAdCallToAction = (Button) findViewById(R.id.btnNativeCallToAction);

        // Clear the ad choices container
        adChoicesContainer.removeAllViews();

        // Download and show the image
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdChannelIcon);

        nativeAdTitle.setText(nativeAd.getAdTitle());

        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        List<View> clickableViews = new ArrayList<>();

        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        clickableViews.add(nativeAdChannelIcon);

        // we add ad container to be clickable only if its enabled.
        try {
            // The whole container is clickable only when the setting is exactly 1; a missing
            // setting throws, is swallowed and leaves it not clickable.
            if (Scorp.getInstance().getWelcomeResponse(this).settings.extra_options.ads.native_ads_background_click == 1) {
                clickableViews.add(layoutContainer);
            }
        } catch (Exception e) {
        }

        nativeAd.registerViewForInteraction(layoutContainer, clickableViews);

        layoutContainer.setVisibility(View.VISIBLE);

    }

    /**
     * At most one banner is kept; it is destroyed before it is replaced and in onDestroy.
     */
    private AdView bannerAdView;

    /**
     * True from loadAd until onError or onAdLoaded, so a refresh during a load does not start a
     * second request.
     */
    private boolean nativeAdLoading = false;
    private NativeAd currentNativeAd;

    /**
     * The banner slot is hidden even when the loading guard returns early. A failed primary load
     * tries the fallback id once, and since the fallback call passes false, there is no further
     * retry.
     */
    private void loadNativeAd(final Boolean primary) {

        findViewById(R.id.banner_container).setVisibility(View.GONE);

        if (nativeAdLoading) {
            return;
        }


        String fbId = primary ? "YOUR_NATIVE_AD_PLACEMENT_ID" : "YOUR_FALLBACK_NATIVE_AD_PLACEMENT_ID";
        final NativeAd nativeAd = new NativeAd(this, fbId);
        // The previous ad is destroyed before currentNativeAd is replaced, so only the newest
        // request stays alive.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }
        currentNativeAd = nativeAd;

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                nativeAdLoading = false;

                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());

                // Callbacks can arrive after the activity has finished, so views are touched only
                // while it is alive.
                if (!isFinishing() && !isDestroyed()) {
                    findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);
                }

                if (primary) {
                    loadNativeAd(false);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAdLoading = false;

                // Shows the ad only if the callback belongs to this request and the activity is
                // alive; otherwise the container is hidden.
                if (ad == nativeAd && !isFinishing() && !isDestroyed()) {
                    showNativeAd(nativeAd);
                } else {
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

        nativeAd.loadAd();

        nativeAdLoading = true;
    }

    /**
     * Hides the native slot, replaces any banner and clears the container so only the new banner
     * sits in it. The container becomes visible only once an ad loads, and a primary failure falls
     * back to the second id once.
     */
    private void loadBannerAd(final Boolean primary) {

        findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);

        String fbId = primary ? "YOUR_BANNER_AD_PLACEMENT_ID" : "YOUR_FALLBACK_BANNER_AD_PLACEMENT_ID";
        //Banner ad
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        bannerAdView = new AdView(this, fbId, AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

        adContainer.removeAllViews();
        adContainer.addView(bannerAdView);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.banner_container);

                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.GONE);
                }

                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());

                if (primary) {
                    loadBannerAd(false);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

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

        // until call banner.load method ad will not be shown.
        bannerAdView.loadAd();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Before setupMain has found the views, bottomNavigation is null and refresh throws; the
        // catch lets the resume go on, and setupMain's callers run refresh afterwards.
        try {
            refresh();
        } catch (Exception e) {
            Scorp.getInstance().getWelcomeResponse(this);
        }
    }

    /**
     * Runs on every resume: it redraws both badges, re-registers the receivers, reloads the native
     * ad when adType is 1 and lets the rate helper decide whether to show its dialog.
     */
    private void refresh() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "RESUME", this);

        updateNotificationBadge();
        updateConversationBadge();

        // register notification badge broadcast receiver again.
        registerReceivers();

        if (adType == 1) {
            loadNativeAd(true);
        }

        // Calls the RateDialogHelper class and checks if we should
        // display the rate dialog
        RateDialogHelper.getInstance(this).shouldShowRateDialog();
    }

    @Override
    protected void onPause() {
        // Only the notification badge receiver is removed here; the conversation and shuffle
        // receivers stay registered until the next refresh replaces them or onDestroy removes
        // them.
        super.onPause();

        // unregister our badge broadcast receiver.
        unregisterBadgeReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The badge receiver was already removed in onPause, so only the other two are left to
        // remove here.
        unregisterAllReceivers();

        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }
    }

    private void unregisterBadgeReceiver() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "UNREGISTER_RECEIVERS", this);

        // unregister our badge broadcast receiver.
        if (notificationBadgeReceiver != null) {
            // The field is not cleared after unregistering, so a second call unregisters the same
            // receiver again; the exception that throws is swallowed.
            try {
                unregisterReceiver(notificationBadgeReceiver);
            } catch (Exception ex) {
            }
        }
    }

    private void unregisterAllReceivers() {
        if (shuffleReceiver != null) {
            try {
                unregisterReceiver(shuffleReceiver);
            } catch (Exception ex) {
            }
        }

        if (conversationBadgeReceiver != null) {
            try {
                unregisterReceiver(conversationBadgeReceiver);
            } catch (Exception ex) {
            }
        }
    }

    private void registerReceivers() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "REGISTER_RECEIVERS", this);

        // Each receiver is unregistered before being recreated, so repeated resumes keep at most
        // one of each registered.
        unregisterBadgeReceiver();
        notificationBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // change notification badge on each refresh.
                updateNotificationBadge();
            }
        };

        // Only senders holding Scorp.BROADCAST_PERMISSION can deliver these broadcasts.
        registerReceiver(notificationBadgeReceiver, new IntentFilter("update_notification_badge"), Scorp.BROADCAST_PERMISSION, null);

        LogManager.getInstance().logCrash(getCrashlyticsName(), "REGISTER_RECEIVERS", this);

        if (shuffleReceiver != null) {
            try {
                unregisterReceiver(shuffleReceiver);
            } catch (Exception ex) {
            }
        }

        // unregister receiver if its the first or re registering.
        if (conversationBadgeReceiver != null) {
            try {
                unregisterReceiver(conversationBadgeReceiver);
            } catch (Exception ex) {
            }
        }

        // A conversation broadcast redraws the inbox badge and marks new messages on the inbox
        // screen.
        conversationBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // change conversation badge on each refresh.
                updateConversationBadge();

                // show new message indicator on inbox button
                if (conversationFragment != null) {
                    conversationFragment.showNewMessageIndicator();
                }
            }
        };

        registerReceiver(conversationBadgeReceiver, new IntentFilter("update_conversation_badge"), Scorp.BROADCAST_PERMISSION, null);

        // A "shuffle_purchased" broadcast makes the inbox screen reload its boost area.
        shuffleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (conversationFragment != null) {
                    conversationFragment.loadBoostArea(true);
                }
            }
        };

        registerReceiver(shuffleReceiver, new IntentFilter("shuffle_purchased"), Scorp.BROADCAST_PERMISSION, null);
    }

    private void initBottomBar() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "INIT_BOTTOM_BAR", this);

        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.bottom_feed, R.drawable.bottom_home, R.color.colorPrimary);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.bottom_messagethread, R.drawable.bottom_conversation_inbox, R.color.colorPrimary);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.bottom_discover, R.drawable.bottom_search, R.color.colorPrimary);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.bottom_notification, R.drawable.bottom_notifications, R.color.colorPrimary);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.bottom_profile, R.drawable.bottom_profile, R.color.colorPrimary);

        // The insertion order fixes the positions used by onTabSelected, getFragmentByTab and the
        // badge indexes 1 and 3.
        bottomTabs.add(item1);
        bottomTabs.add(item2);
        bottomTabs.add(item3);
        bottomTabs.add(item4);
        bottomTabs.add(item5);

        bottomNavigation.addItems(bottomTabs);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW); // force show titles always on on all bottom items.
        bottomNavigation.setAccentColor(getResources().getColor(R.color.colorPrimary));

        bottomNavigation.setOnTabSelectedListener(this);
    }


    public void updateNotificationBadge() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SET_BADGE", this);

        // The stored count is shown on item 3; for example, a count of 5 shows "5", and zero
        // clears the badge with an empty string.
        if (Scorp.getInstance().getBadgeCount(this) != 0) {

            AHNotification notification = new AHNotification.Builder()
                    .setText("" + Scorp.getInstance().getBadgeCount(this))
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setTextColor(ContextCompat.getColor(this, R.color.white)).build();

            bottomNavigation.setNotification(notification, 3);
        } else {
            // clear notification.
            bottomNavigation.setNotification("", 3);
        }
    }

    public void updateConversationBadge() {
        // Same as the notification badge, but for the conversation count on item 1.
        if (Scorp.getInstance().getConversationBadgeCount(this) != 0) {

            AHNotification notification = new AHNotification.Builder()
                    .setText("" + Scorp.getInstance().getConversationBadgeCount(this))
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setTextColor(ContextCompat.getColor(this, R.color.white)).build();

            bottomNavigation.setNotification(notification, 1);
        } else {
            // clear notification.
            bottomNavigation.setNotification("", 1);
        }
    }

    public LinearLayout floatingButtonContainer;

    private void findViews() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "FIND_VIEWS", this);

        fab = (FloatingActionButton) findViewById(R.id.fltBtn);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentView);
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        floatingTooltip = (LinearLayout) findViewById(R.id.lyt_floatingbutton_tooltip);
        floatingButtonContainer = (LinearLayout) findViewById(R.id.lyt_floatingbutton_container);
    }

    private void scrollToTop() {
        // Sent when the active tab is tapped again while its root fragment is showing.
        sendBroadcast(new Intent("scroll_to_top"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }

    public void dismissDroppies() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "DISMISS_DROPIES", this);

        try {
            // The menu is shared through the Scorp singleton; any failure while dismissing it is
            // only printed.
            if (Scorp.getInstance().droppyMenu != null) {
                Scorp.getInstance().droppyMenu.dismiss(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Fragment getFragmentByTab() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "GET_FRAGMENT_BY_TAB_ID", this);

        // Positions outside 0 to 3 all map to the profile fragment.
        switch (currentTab) {
            case 0:
                return feedFragment;
            case 1:
                return conversationFragment;
            case 2:
                return discoverFragment;
            case 3:
                return notificationsFragment;
            default:
                return profileFragment;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 300 passes the returned extras on as a "video_activity_return" broadcast; a null result
        // throws and is swallowed.
        if (requestCode == 300) {
            try {
                LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_ACTIVITY_RESULT_POST_DETAIL", this);

                Intent intent = new Intent("video_activity_return");
                intent.putExtras(data.getExtras());
                sendBroadcast(intent);
            } catch (Exception ex) {

            }
        } else if (requestCode == 11534) {
            // Topic-category selection has finished, whatever the result code: build the screen
            // now and run the refresh that onResume could not complete.
            setupMain();
            refresh();
        } else {
            LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_ACTIVITY_RESULT_FACEBOOK", this);
            // activity for facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_TABL_SELECTED_POSITION: " + position, this);

        // when tab is selected clear backstack.
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues a pop, so the count stays the same during the loop and one pop
        // is queued per entry. For example, 2 entries queue two pops and set clearBackStack, so
        // the next switchFragment removes the other tab roots instead of hiding them.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            try {
                fm.popBackStack();
                clearBackStack = true;
            } catch (Exception e) {
                clearBackStack = true;
            }
        }

        // Tapping the current tab again returns from a pushed fragment to the tab root, or scrolls
        // the root to the top when it is already showing.
        if (currentTab == position) {
            if (activeFragment != getFragmentByTab()) {
                switchFragment(this, getFragmentByTab(), Navigator.FragmentAnimation.FADE_OUT, false);
            } else {
                scrollToTop();
            }

            return true;
        }

        // Each position shows its root fragment; the record button is hidden on the inbox and
        // notifications tabs.
        if (position == 0) {
            switchFragment(this, feedFragment, Navigator.FragmentAnimation.FADE_OUT, false);
            fab.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            switchFragment(this, conversationFragment, Navigator.FragmentAnimation.FADE_OUT, false);
            conversationFragment.unregisterScrollReceiver();

            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_INBOX_BUTTON_TAPPED, null);

            fab.setVisibility(View.GONE);
        } else if (position == 2) {
            switchFragment(this, discoverFragment, Navigator.FragmentAnimation.FADE_OUT, false);
            fab.setVisibility(View.VISIBLE);
        } else if (position == 3) {
            switchFragment(this, notificationsFragment, Navigator.FragmentAnimation.FADE_OUT, false);

            // after selecting icon we need to set notification popup count to 0.
            Scorp.getInstance().setBadgeCount(this, 0);
            // Redraws the badge from the count that was just zeroed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotificationBadge();
                }
            });

            fab.setVisibility(View.GONE);
        } else {
            switchFragment(this, profileFragment, Navigator.FragmentAnimation.FADE_OUT, false);
            fab.setVisibility(View.VISIBLE);
        }

        // Updated after the switch so that getFragmentByTab returns the new tab's root.
        currentTab = position;
        activeFragment = getFragmentByTab();

        supportInvalidateOptionsMenu();
        invalidateOptionsMenu();

        Scorp.getInstance().muteNativeAdVideo(this);
        return true;
    }

    /**
     * Records the fragment so popFragment can remove it later, then switches with the same fade
     * used everywhere here.
     */
    public void showFragment(Fragment fragment, boolean backstack) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SHOW_FRAGMENT", this);

        lastShownFragment = fragment;

        switchFragment(this, fragment, Navigator.FragmentAnimation.FADE_OUT, backstack);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with an empty stack asks before finishing and resets the PostActivity page counter
        // on confirm. Back with entries dismisses the shared menu and pops. Both paths return
        // false without calling super; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // if there are no backstack items ask user if exiting.
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.are_you_sure_exit))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                PostActivity.pageSelectionCount = 0;
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();


                dismissDroppies();

                return false;
            } else {

                dismissDroppies();

                popFragment();
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void popFragment() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "POP_FRAGMENT", this);

        // The pop is only queued, so activeFragment still names the top fragment when it is
        // compared below; the back stack listener updates it once the pop runs.
        getSupportFragmentManager().popBackStack();
        // Removes only the fragment last passed to showFragment, and only while it is the one on
        // top.
        if (lastShownFragment == activeFragment) {
            removeCurrentFragment();
        }
    }

    public void removeCurrentFragment() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "REMOVE_CURRENT_FRAGMENT", this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // With no pushed fragment recorded, an empty transaction is committed. lastShownFragment
        // is not cleared, so it still names the removed fragment.
        if (lastShownFragment != null) {
            transaction.remove(lastShownFragment);
        }
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Shows a toast when a hardware keyboard is attached or removed.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_REQUEST_CAMERA_PERMISSION_RESULT", this);

        // Request code 0 comes from requestCameraPermission. When everything is granted, the
        // recording restarts with the stored topic. When neither permission will show a rationale
        // any more, as after "don't ask again", a dialog offers the app settings; other denials do
        // nothing.
        if (requestCode == 0) {
            if (allPermissionsGranted(grantResults)) {
                startStopMotion();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

                permissionHandler
                        .createWarningDialogWithCancel(
                                getString(R.string.permission_camera_not_show_warning))
                        .setPositiveButton(getString(R.string.permission_settings),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Open app settings to let user change app permissions
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package" URI with this app's package name opens its
                                        // details screen, where permissions can be changed.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }).show();
            }
        }
    }


    public void showWarningDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(message).setTitle(getString(R.string.warning));

        // A new dialog appears only when none is showing. It cannot be cancelled, so only the
        // confirm button closes it.
        if (warningDialog == null || !warningDialog.isShowing()) {
            warningDialog = builder.create();
            warningDialog.setCancelable(false);
            warningDialog.show();
        }
    }

    /**
     * Determine whether user has granted all the runtime permissions.
     *
     * @param grantResults result of permissions request.
     * @return true if all the permission are granted.
     */
    public static boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, as from a cancelled request, counts as not granted. For example,
        // [GRANTED, DENIED] returns false at the second entry.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hides or removes the current fragment, then shows or adds the target, and records it as
     * active before committing.
     */
    public void switchFragment(Context context, Fragment fragment, Navigator.FragmentAnimation animationType, boolean addToBackStack) {

        FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();

        // The simple class name plus a random number from 0 to 999, such as "DiscoverFragment523".
        // It serves as the back stack entry name and as the tag of a fragment added without one,
        // which lets the back stack listener find it.
        String name = fragment.getClass().getSimpleName() + new Random().nextInt(1000);


        String tag;

        if (activeFragment != null) {
            // After the stack was cleared, every tab root other than the target is removed rather
            // than hidden, so it is added again the next time it is shown. This needs
            // initFragments to have run.
            if (clearBackStack) {
                if (feedFragment.isAdded() && fragment != feedFragment) {
                    transaction.remove(feedFragment);
                }

                if (conversationFragment.isAdded() && fragment != conversationFragment) {
                    transaction.remove(conversationFragment);
                }

                if (notificationsFragment.isAdded() && fragment != notificationsFragment) {
                    transaction.remove(notificationsFragment);
                }

                if (discoverFragment.isAdded() && fragment != discoverFragment) {
                    transaction.remove(discoverFragment);
                }

                if (profileFragment.isAdded() && fragment != profileFragment) {
                    transaction.remove(profileFragment);
                }

                clearBackStack = false;
            } else {
                // The normal case: the current fragment stays added but hidden, so its state
                // survives until it is shown again.
                transaction.hide(activeFragment);
            }
        }

        // Already added fragments are only shown. New ones get their existing tag, or the
        // generated name, and go into the fragment container.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            tag = fragment.getTag() == null ? name : fragment.getTag();
            transaction.add(fragmentContainer.getId(), fragment, tag);
        }

        if (addToBackStack) {
            transaction.addToBackStack(name);
        }

        activeFragment = fragment;
        // Allowing state loss lets switches from network callbacks commit even after the activity
        // state has been saved.
        transaction.commitAllowingStateLoss();  // commit, allowing state loss
    }

    @Override
    public String getCrashlyticsName() {
        // The label passed with every crash log call made in this class.
        return "MAIN_ACTIVITY";
    }
}
