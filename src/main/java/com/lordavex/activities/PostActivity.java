/*
 * Shows a full-screen, swipeable pager of video posts taken from the Scorp singleton's feed,
 * optionally interleaving native ad pages every few posts. Each qualifying onResume rebuilds the
 * pager from the shared post list and jumps to the page matching the "postId" extra. Every page
 * change may show an interstitial, records the direction of travel and updates currentPosition.
 * Reaching the end of a long list calls loadMore, which picks a request from the feed type and
 * subtype; onFeedLoaded then appends fragments. onPause returns the current position as the result
 * and finishes, unless an overlay fragment, an ad page or an interstitial is on screen.
 */
package com.lordavex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.facebook.CallbackManager;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.lordavex.R;
import com.lordavex.adapters.FeedAdapter;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.fragments.FacebookNativeAdFragment;
import com.lordavex.fragments.VideoFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FeedRequest;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.InterstitialAdManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.PermissionHandler;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VideoOpenLeaveMethodEnums;

import permissions.dispatcher.PermissionRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PostActivity extends BaseActivityWithProgress implements NativeAdsManager.Listener, ScorpApi.FeedListener {

    public static int pageLimit = 3;
    public static boolean debugEnabled = false;
    /**
     * Static, so the count carries over between instances; onPageSelected increments it only when
     * the selected page is a VideoFragment.
     */
    public static int pageSelectionCount = 1;
    /**
     * After onResume this is the same object as Scorp's videoPosts, so posts appended there in
     * onFeedLoaded also grow this list, and loadMoreIfNeeded sees the new size.
     */
    public FeedResponse feedResponse;
    private AHBottomNavigationViewPager viewPager;
    public PostPagerAdapter pagerAdapter;
    /**
     * Set just before a page request goes out and cleared in onFeedLoaded, so repeated getItem
     * calls near the end send only one request.
     */
    private boolean loadingMore;
    /**
     * Index handed to VideoFragment.newInstance for the next post added; initPager resets it to 0
     * and onFeedLoaded continues from there.
     */
    private int nextPosition;
    /**
     * Numeric code that the switch in loadMore uses to choose which API call fetches the next
     * page.
     */
    private int feedSubtype;
    /**
     * Combined code from Utils.getFeedCode, passed to the recorder as the "f" extra.
     */
    public int feedKey;
    private FeedAdapter.FeedType feedType;
    private int topicId;
    private int externalAudioId;
    private int postId;
    private int userId;
    /**
     * True while an interstitial opened by a page change is showing; onPause then keeps the
     * activity alive, and onResume skips the rebuild and restarts the video.
     */
    private boolean adShowing = false;
    /**
     * False until the first page selection, so the initial jump made by initPager does not count
     * as a NEXT or PREVIOUS move.
     */
    private boolean hasSelectedPage = false;
    /**
     * Pager position, which includes ad pages when the ad adapter is used; it is returned to the
     * caller as "current_item_position".
     */
    private int currentPosition = 0;
    /**
     * True from the interstitial's onAdOpened until it closes, fails to load or leaves the
     * application.
     */
    public boolean adOpen = false;
    /**
     * Set when the activity pauses on an ad page, so onResume keeps the existing pager instead of
     * rebuilding it.
     */
    private boolean skipResume = false;

    private CallbackManager callbackManager;

    private PermissionHandler permissionHandler;
    private AlertDialog warningDialog;

    private Topic topic;

    private VideoFragment pendingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_post);
        super.onCreate(savedInstanceState);

        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Feed identity comes from the singleton rather than the intent; these values decide which
        // request loadMore sends.
        feedType = Scorp.getInstance().feedType;
        feedSubtype = Scorp.getInstance().feedId;
        feedKey = Utils.getFeedCode(feedType, feedSubtype);

        topicId = Scorp.getInstance().topicId;
        externalAudioId = Scorp.getInstance().externalAudioId;
        userId = Scorp.getInstance().userId;

        // Receives every activity result forwarded from onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        permissionHandler = new PermissionHandler(this);

        // Registration lets onAdsLoaded refresh the ad adapter; onDestroy removes it so the
        // singleton no longer refers to this activity.
        Scorp.getInstance().addNativeAdsListener(this);
    }

    /**
     * viewPager is only assigned in setupViewPager, so these toggles need the first qualifying
     * onResume to have run.
     */
    public void enablePaging(){
        viewPager.setPagingEnabled(true);
    }

    public void disablePaging(){
        viewPager.setPagingEnabled(false);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // A pause caused by the permission flow (requestRecorder sets fromPermission) must not
        // finish the activity behind the system dialog.
        if(fromPermission)
            return;

        Intent in_data = new Intent();

        in_data.putExtra("current_item_position",currentPosition);

        // When the activity is embedded in a parent, the result has to be set on the parent to
        // reach the caller.
        if ( getParent() == null ) {
            setResult(RESULT_OK, in_data);
        } else {
            getParent().setResult(RESULT_OK, in_data);
        }


        // Finishing is considered only when no overlay fragment occupies frame_container.
        if(getSupportFragmentManager().findFragmentById(R.id.frame_container) == null) {

            // Paused while an ad page is current: keep the activity and flag onResume not to
            // rebuild the pager.
            if (pagerAdapter!=null && pagerAdapter instanceof AdPostPagerAdapter && ((AdPostPagerAdapter)pagerAdapter).isAdPosition(viewPager.getCurrentItem())) {

                skipResume = true;
                return;
            }

            // An interstitial caused the pause; staying alive lets onResume restart the video
            // afterwards.
            if (adShowing)
                return;

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on each ordinary resume picks up the latest shared post list and postId
        // extra; it is skipped after an ad page, an interstitial, or when the feed was left by
        // sharing.
        if(!skipResume && !adShowing && Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_SHARE) {
            setupViewPager();
            feedResponse = Scorp.getInstance().videoPosts;

            postId = getIntent().getIntExtra("postId", 0);
            initPager();
        }
        // After the interstitial is dismissed, playback resumes on the current page; the cast
        // fails silently when that page is an ad fragment.
        if(adShowing){
                    adShowing = false;
                    try {
                        VideoFragment fragment = ((VideoFragment) pagerAdapter.getItem(currentPosition));
                        if (fragment != null)
                            fragment.startVideo();
                    } catch (IndexOutOfBoundsException ignored) {
                    } catch (ClassCastException ignored) {}
        }
    }

    private void initPager() {
        LogManager.getInstance().logCrash(getCrashlyticsName(),"INIT_PAGER",this);
            WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(this);
            // Defaults to 0, so feed ads stay off when any level of the settings chain is missing.
            int native_ads_feed_open = 0;
            if (welcomeResponse != null && welcomeResponse.settings != null && welcomeResponse.settings.extra_options != null && welcomeResponse.settings.extra_options.ads != null) {
                try {
                    native_ads_feed_open = welcomeResponse.settings.extra_options.ads.native_ads_feed_open;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The ad adapter is used only when a native ad has already loaded and the setting is
            // exactly 1.
            pagerAdapter = (Scorp.getInstance().hasNativeAdLoaded() && native_ads_feed_open == 1) ? new AdPostPagerAdapter(getSupportFragmentManager()) : new PostPagerAdapter(getSupportFragmentManager());


        nextPosition = 0;
        if (feedResponse != null && feedResponse.posts != null ) {
            // One VideoFragment per post, with the post id as a string page id at the same index.
            for (Post post : feedResponse.posts) {
                pagerAdapter.addFragment(VideoFragment.newInstance(post, this, nextPosition), "" + post.id);
                nextPosition++;
            }

            // Keeps one page on each side of the current page alive.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(pagerAdapter);

            // A postId that is missing (default 0) or not in the list gives -1, which falls back
            // to the first page.
            int currPosition = pagerAdapter.findPositionById(postId);
            currPosition = currPosition == -1 ? 0 : currPosition;
            // setAdapter leaves the pager at item 0, so setCurrentItem(0) reports no selection;
            // marking it here lets the next swipe record a direction.
            if (currPosition == 0) {
                hasSelectedPage = true;
            }

            // Converts the post index to a pager position and steps past an ad page as a guard;
            // with adInterval 5, post 7 maps to 7 + 7/5 = 8, and isAdPosition(8) is false because
            // 9 % 6 != 0.
            if(pagerAdapter instanceof AdPostPagerAdapter) {
                currPosition = ((AdPostPagerAdapter)pagerAdapter).toPagerPosition(currPosition);
                if(((AdPostPagerAdapter)pagerAdapter).isAdPosition(currPosition))
                    currPosition++;
            }

            viewPager.setCurrentItem(currPosition);
            // Set directly, because onPageSelected does not fire when the target is item 0.
            currentPosition = currPosition;

        } else {
            // With no posts there is nothing to page through, so the activity closes.
            finish();
        }
    }

    private void setupViewPager() {
        viewPager = (AHBottomNavigationViewPager) findViewById(R.id.postVidewPager);
        enablePaging();
        // setupViewPager runs on every qualifying resume; clearing first stops listeners from
        // piling up and firing several times per page change.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Each page change asks the manager to show an interstitial; its return value,
                // stored in adShowing, tells onPause and onResume that one is on screen.
                adShowing =  InterstitialAdManager.getInstance(PostActivity.this).showInterstitialAd(PostActivity.this, null,new AdListener() {
                    @Override
                    public void onAdClosed() {

                        super.onAdClosed();

                        adOpen = false;

                        // Once an ad closes, the next Google interstitial is preloaded.
                        InterstitialAdManager.getInstance(PostActivity.this).loadGoogleInterstitialAd(false);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                        super.onAdFailedToLoad(errorCode);

                        adOpen = false;

                        // If loading fails, a CPM interstitial is requested instead.
                        InterstitialAdManager.getInstance(PostActivity.this).loadCpmInterstitialAd(true);
                    }

                    @Override
                    public void onAdLeftApplication() {

                        adOpen = false;

                        super.onAdLeftApplication();

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();

                        adOpen = true;
                        // The Handler stops the video 100 ms later on the main thread; by then
                        // currentPosition already points at the newly selected page.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    VideoFragment fragment = ((VideoFragment) pagerAdapter.getItem(currentPosition));
                                    if (fragment != null) {
                                        fragment.stopVideo();
                                    }
                                } catch (IndexOutOfBoundsException e) {e.printStackTrace();} catch (ClassCastException e) {}
                            }
                        }, 100);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }
                });

                // This runs before currentPosition is updated below, so it stops the video of the
                // page being left.
                if(adShowing) {
                    try {
                        VideoFragment fragment = ((VideoFragment) pagerAdapter.getItem(currentPosition));
                        if(fragment!=null) {
                            fragment.stopVideo();
                        }
                    } catch (IndexOutOfBoundsException e) {
                    } catch (ClassCastException e) {}

                }

                // Native ad video is muted on every page change.
                Scorp.getInstance().muteNativeAdVideo(PostActivity.this);

                // In the ad adapter, getItem on an ad position returns a new ad fragment, so this
                // branch is skipped; getItem also calls loadMoreIfNeeded, so this check can start
                // pagination too.
                if(pagerAdapter!=null && pagerAdapter.getItem(position) instanceof VideoFragment) {
                    ((VideoFragment) pagerAdapter.getItem(position)).arrowIndex = -1;

                    pageSelectionCount += 1;

                    try {
                        if (debugEnabled) {
                            int selectionCount = pageSelectionCount;
                            int limit = pageLimit;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The comparison uses the previous position; moving from 3 to 4 records NEXT, and
                // moving from 4 to 3 records PREVIOUS.
                if (hasSelectedPage) {

                    if (position > currentPosition) {
                        Scorp.getInstance().feedOpenMethod = VideoOpenLeaveMethodEnums.VIDEO_OPEN_METHOD_NEXT;
                    } else {
                        Scorp.getInstance().feedOpenMethod = VideoOpenLeaveMethodEnums.VIDEO_OPEN_METHOD_PREVIOUS;
                    }

                }
                hasSelectedPage = true;
                // Reset on each page change; openRecorder sets it to 1 before leaving the feed.
                Scorp.getInstance().isFeedFinal = 0;
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onFeedLoaded(FeedResponse feedResponse) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "FEED_SUCCESS",this);
        // Clearing the flag allows the next page to be requested.
        loadingMore = false;
        // The new meta is the paging cursor that loadMore copies into its next request.
        this.feedResponse.meta = feedResponse.meta;
        Scorp.getInstance().videoPosts.posts.addAll(feedResponse.posts);

        // Appended fragments continue the nextPosition numbering after the existing posts.
        for (Post post : feedResponse.posts) {
            pagerAdapter.addFragment(VideoFragment.newInstance(post, this, nextPosition), "" + post.id);
            nextPosition++;
        }

        // The pager's page count grows only after this notification; the ad adapter then also
        // counts the extra ad pages.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAdsLoaded() {
        // Only the ad adapter's count and positions depend on loaded ads, so the plain adapter
        // needs no refresh.
        if(pagerAdapter instanceof AdPostPagerAdapter) pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Takes a post index, not a pager position. Feeds of 10 or fewer posts never paginate here.
     * With 20 posts, position 13 leaves 7 < 8 and loads, while position 12 leaves 8 and does not.
     */
    private void loadMoreIfNeeded(int position) {
        if (feedResponse.posts.size() > 10) {
            if (!loadingMore && feedResponse.posts.size()-position < 8) {
                loadMore();
            }
        }
    }

    private void loadMore() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "LOAD_MORE",this);
        FeedRequest feedRequest = new FeedRequest(this);

        // Without meta there is no cursor for a next page, and loadingMore stays false.
        if (feedResponse.meta == null) {
            return;
        }

        feedRequest.meta = feedResponse.meta;
        // Set before any request is sent, so concurrent getItem calls cannot send a second one.
        loadingMore = true;

        // Topic subtypes pass topicId and audio subtypes pass externalAudioId; subtype values with
        // no case here send no request.
        if (feedType == FeedAdapter.FeedType.FEED_MAIN || feedType == FeedAdapter.FeedType.FEED_TOPIC_DETAIL || feedType == FeedAdapter.FeedType.FEED_EXTERNAL_AUDIO_DETAIL) {
            switch (feedSubtype) {
                case 0:
                    new ScorpApi().getHomeFeed(this, feedRequest, this);
                    break;
                case 1:
                    new ScorpApi().getAdvancedFeed(this, feedRequest, this);
                    break;
                case 2:
                    new ScorpApi().getFeaturedFeed(this, feedRequest, this);
                    break;
                case 11:
                    new ScorpApi().getTopicPopularPosts(this, feedRequest, topicId, this);
                    break;
                case 12:
                    new ScorpApi().getTopicRecentPosts(this, feedRequest, topicId, this);
                    break;
                case 15:
                    new ScorpApi().getAudioPopularPosts(this, feedRequest, externalAudioId, this);
                    break;
                case 16:
                    new ScorpApi().getAudioRecentPosts(this, feedRequest, externalAudioId, this);
                    break;
                case 17:
                    new ScorpApi().getAudioTrendingPosts(this, feedRequest, externalAudioId, this);
                    break;
                case 18:
                    new ScorpApi().getTopicTrendingPosts(this, feedRequest, topicId, this);
                    break;
                case 19:
                    new ScorpApi().getFeed(this, feedRequest, this);
                    break;

            }
        } else if (feedType == FeedAdapter.FeedType.FEED_PROFILE) {
            new ScorpApi().getUserPosts(this, feedRequest, userId, this);
        } else if (feedType == FeedAdapter.FeedType.FEED_PROFILE_LIKED) {
            new ScorpApi().getUserLikes(this, feedRequest, userId, this);
        }
    }

    /**
     * Marks every post by that owner with the new follow state. A null feedResponse or nested
     * field throws, and the exception is printed and swallowed.
     */
    public void updateFollowerState(boolean follow, int userId) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "UPDATE_FOLLOWER_ON_STACK",this);
        try {
            for (Post post : feedResponse.posts) {
                if (post.owner != null && post.owner.user.id == userId) {
                    post.owner.followed = follow;
                }
            }

            // With FragmentPagerAdapter's default getItemPosition, pages that already exist are
            // kept rather than recreated.
            pagerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown as the rationale before the camera permission request goes ahead.
     */
    public void showCameraPermissionWarning(final PermissionRequest callback) {
        showPermissionDialog(R.string.permission_camera_warning, callback);
    }

    /**
     * Not cancelable, so the callback always receives either proceed() or cancel().
     */
    private void showPermissionDialog(@StringRes int message, final PermissionRequest callback) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    public void openRecorder(Topic topic, Boolean isSearching, Boolean fromCreatePostFilter, SoundCategoryDetail externalAudio) {
        this.topic = topic;
        // Cleared so that the pause caused by launching the recorder goes through the normal
        // onPause path.
        fromPermission = false;

        // While an upload is running, the recorder is not opened and a warning is shown instead.
        if(Scorp.getInstance().isUploading) {
            showWarning(getString(R.string.video_wait_upload_warning));
            return;
        }

        // Records why the feed was left and marks it final before launching the camera.
        Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_RECORD;

        Scorp.getInstance().isFeedFinal = 1;

        // Open camera for recording
        Intent intent = new Intent(this, StopMotionActivityWithCameraSwitch.class);
        intent.putExtra("topic_json", topic);
        intent.putExtra("topic_title_onsearch", isSearching);
        intent.putExtra("fromCreatePostFilter", fromCreatePostFilter);
        intent.putExtra("externalAudio", externalAudio);
        intent.putExtra("f", feedKey);

        startActivityForResult(intent, 20);

        // The activity finishes right after launching, so the recorder replaces this screen.
        finish();
    }

    public void requestRecorder(Topic topic, Boolean isSearching, Boolean fromCreatePostFilter, SoundCategoryDetail externalAudio) {
        // Set before delegating, so the pause caused by the system permission dialog does not
        // finish this activity.
        fromPermission = true;

        CameraLauncher.requestRecorder(this, topic, isSearching, fromCreatePostFilter, externalAudio);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_ACTIVITY_RESULT",this);
        // Every result is forwarded to the Facebook callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The positive button opens this app's details page in system settings; the negative button
     * only dismisses the dialog.
     */
    void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.permission_camera_not_show_warning))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.permission_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        Scorp.getInstance().removeNativeAdsListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // An overlay fragment in frame_container is popped before anything else; if that leaves
        // the container empty, the current video restarts with needsResume cleared.
        if(getSupportFragmentManager().findFragmentById(R.id.frame_container) != null) {
            getSupportFragmentManager().popBackStackImmediate();
            if(getSupportFragmentManager().findFragmentById(R.id.frame_container) == null) {

                try {
                    VideoFragment fragment = ((VideoFragment) pagerAdapter.getItem(currentPosition));

                    if(fragment!=null) {
                        fragment.needsResume = false;
                        fragment.startVideo();
                    }
                } catch (IndexOutOfBoundsException ignored) {}
            }

            return;
        }

        // A pending informative view is closed on the first back press.
        if (pendingFragment != null) {
            pendingFragment.closeInformative();
            pendingFragment = null;
        } else {
            // Otherwise the current VideoFragment handles back itself; any exception, such as an
            // ad page failing the cast, falls back to the default back action.
            try {
                ((VideoFragment) pagerAdapter.getItem(currentPosition)).goBack();
            } catch (Exception e) {
                super.onBackPressed();
            }
        }
    }

    public void showWarning(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialogBuilder.setMessage(message).setTitle(getString(R.string.warning));

        // Only one warning is shown at a time; a new message is dropped while the previous dialog
        // is still visible.
        if(warningDialog == null || !warningDialog.isShowing()) {
            warningDialog = dialogBuilder.create();
            warningDialog.setCancelable(false);
            warningDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results go to CameraLauncher, which continues the recorder request started in
        // requestRecorder.
        CameraLauncher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public String getCrashlyticsName() {
        // Tag passed to every LogManager.logCrash call in this activity.
        return "POST_ACTIVITY";
    }


    /**
     * Native ad errors are ignored.
     */
    @Override
    public void onAdError(AdError adError) {

    }

    /**
     * fragments and pageIds are parallel lists at the same index. Every VideoFragment is created
     * up front, and getItem returns the stored instance after checking whether more posts should
     * load.
     */
    class PostPagerAdapter extends FragmentPagerAdapter {
        final List<VideoFragment> fragments = new ArrayList<>();
        final List<String> pageIds = new ArrayList<>();

        PostPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            loadMoreIfNeeded(position);
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Adds to both lists together, which keeps their indices aligned.
         */
        void addFragment(VideoFragment fragment, String id) {
            fragments.add(fragment);
            pageIds.add(id);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageIds.get(position);
        }

        /**
         * Linear scan comparing string ids that returns the first match; for ids ["7","3","9"] and
         * postId 3 it returns 1, and for an absent id it returns -1.
         */
        int findPositionById(int postId) {
            int index = -1;

            boolean checked = false;
            for (String pageId : pageIds) {
                index++;
                if (pageId.equals(String.valueOf(postId))) {
                    checked = true;
                    break;
                }
            }

            return checked ?  index : -1;
        }
    }

    /**
     * Inserts an ad page after every adInterval posts; with an interval of 5, ads sit at pager
     * positions 5, 11, 17 and so on.
     */
    private class AdPostPagerAdapter extends PostPagerAdapter {

        /**
         * The interval comes from settings; a value of 0, or any failure reading the chain, falls
         * back to 5.
         */
        private int defaultInterval = 5;
        private int adInterval = 5;
        /**
         * Keyed by pager position, so revisiting an ad page reuses the same NativeAd instead of
         * taking a new one.
         */
        private SparseArrayCompat<NativeAd> adCache;
        private FragmentManager fragmentManager;

        AdPostPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
            adCache = new SparseArrayCompat<>();

            try {
                adInterval = Scorp.getInstance().getWelcomeResponse(PostActivity.this).settings.extra_options.ads.native_ads_feed_video_interval;
                if (adInterval == 0) adInterval = defaultInterval;
            } catch (Exception e) {
                adInterval = defaultInterval;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                // An IllegalArgumentException from the base update is caught and logged, and an
                // empty transaction is then committed with state loss allowed.
                super.finishUpdate(container);
            } catch (IllegalArgumentException e) {
                Log.d("IllegalArgumentExcepti", "POSTACTIVITY");
                e.printStackTrace();
                if ( fragmentManager != null ) {
                    FragmentTransaction trans = fragmentManager.beginTransaction();
                    if ( trans != null  ) {
                        trans.commitAllowingStateLoss();
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int position) {

            // Converts to a feed index first, so pagination counts posts rather than ad pages.
            loadMoreIfNeeded(toFeedIndex(position));

            if(isAdPosition(position)){
                // An ad page takes the next ad from the singleton only the first time; a new
                // fragment wraps the cached ad on each call.
                NativeAd nativeAd = adCache.get(position);
                if(nativeAd == null){
                    nativeAd = Scorp.getInstance().getNextNativeAd();
                    adCache.put(position,nativeAd);
                }

                return FacebookNativeAdFragment.newInstance(nativeAd);

            }
            else{
                return fragments.get(toFeedIndex(position));
            }
        }

        @Override
        public int getCount() {
            int i =  super.getCount();

            // Keeps the divisions below from dividing by zero.
            if(adInterval==0) adInterval=defaultInterval;

            // Ad pages are counted only when posts exceed the interval; 12 posts with interval 5
            // give 12 + 12/5 = 14 pages, with ads at 5 and 11.
            return (Scorp.getInstance().hasNativeAdLoaded() && i > adInterval) ?  i + i/adInterval : i;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the post's page id, so the position is first mapped back to a post
            // index.
            return super.getPageTitle(toFeedIndex(position));
        }

        // Pager position to post index, skipping the ad pages before it
        int toFeedIndex(int viewPagerIndex){
            // With interval 5, pager position 7 gives 7 - 8/6 = 6, and position 12 gives 12 - 13/6
            // = 10.
            return Scorp.getInstance().hasNativeAdLoaded() ? viewPagerIndex -  ( 1 + viewPagerIndex  )/( adInterval + 1 ) : viewPagerIndex ;
        }

        // Post index to pager position, counting the ad pages before it
        int toPagerPosition(int feedPosition){
            // With interval 5, post 10 gives 10 + 10/5 = 12, which toFeedIndex maps back to 10.
            return Scorp.getInstance().hasNativeAdLoaded() ? feedPosition + feedPosition/adInterval : feedPosition ;
        }

        /**
         * Position 0 is never an ad. Positions 5 and 11 are ads for interval 5, since 6 % 6 and 12
         * % 6 are 0. Every mapping here depends on hasNativeAdLoaded at the moment of the call.
         */
        boolean isAdPosition(int viewPagerIndex){
            if(viewPagerIndex<=0) {
                return false;
            }
            else
                return  Scorp.getInstance().hasNativeAdLoaded() && ( viewPagerIndex + 1 )%( adInterval + 1 ) == 0;
        }
    }
}
