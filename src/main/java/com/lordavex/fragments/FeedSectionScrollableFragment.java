/*
 * Shows a profile, topic or audio feed as one tab inside a ScrollableTabFragment container, and
 * reports its title, tab tag and scroll ability back to that container. Loading follows the same
 * guard as the section fragment: onCreateView or setUserVisibleHint starts one request, and
 * loadRequested blocks a second one until onDestroyView. onFeedLoaded picks the adapter mode from
 * profileUserId, feedId and audioId, and adds the native-ad wrapper if the settings ask for it. It
 * can auto-play the first item when redirectUrl carries o=1, and finally tells an optional
 * OnLoadCompleteListener. A receiver registered in onResume scrolls the visible tab to the item
 * position returned by the video screen.
 */
package com.lordavex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lordavex.R;
import com.lordavex.adapters.FeedAdapter;
import com.lordavex.adapters.NativeAdInsertAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FeedRequest;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.ui.ScrollableTabFragment;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class FeedSectionScrollableFragment extends ScrollableTabFragment implements ScorpApi.FeedListener {

    private CharSequence title;
    private ProgressBar progressBar;
    /**
     * Set only by refreshFeedWithListener and never cleared, so once set it is called after that
     * load and after every later one.
     */
    private OnLoadCompleteListener refreshListener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private BroadcastReceiver videoReceiver;
    /**
     * A value above 0 switches onFeedLoaded to the two profile adapter modes. The default -1 keeps
     * the topic, audio and main modes.
     */
    private int profileUserId = -1;
    /**
     * Chooses the loader in loadFeed. Only 15, 16 and 17 keep swipe-to-refresh enabled.
     */
    public int feedType;
    /**
     * Built lazily by getTabName from the title. The empty string marks it as not yet built.
     */
    private String selfTag = "";
    private boolean loadRequested = false;
    private NativeAdInsertAdapter nativeAdAdapter;
    public String feedName;
    /**
     * The topic id passed to the three topic loaders. Zero, with audioId 0, selects the main
     * adapter mode.
     */
    int feedId;
    public FeedAdapter adapter;
    private SoundCategoryDetail audioDetail;
    private int audioId = 0;
    /**
     * Read once by the next onFeedLoaded and then cleared, so only the first load after it is set
     * can auto-play.
     */
    public String redirectUrl;

    /**
     * Fills profileUserId from id, which makes onFeedLoaded choose a profile mode when id is above
     * 0. The audio and topic fields keep their defaults.
     */
    public static FeedSectionScrollableFragment newInstance(String feedName, int feedType, int id, Profile myProfile, String title) {
        FeedSectionScrollableFragment fragment = new FeedSectionScrollableFragment();
        fragment.feedType = feedType;
        fragment.feedName = feedName;
        fragment.profileUserId = id;
        fragment.title = title;

        return fragment;
    }

    private Topic topic;

    /**
     * A non-zero audioId makes onFeedLoaded use the external-audio mode with audioDetail, as long
     * as profileUserId stays at -1.
     */
    public static FeedSectionScrollableFragment newInstance(String feedName, int feedType, int audioId, SoundCategoryDetail audioDetail, String title) {
        FeedSectionScrollableFragment fragment = new FeedSectionScrollableFragment();
        fragment.feedType = feedType;
        fragment.feedName = feedName;


        fragment.title = title;
        fragment.audioId = audioId;
        fragment.audioDetail = audioDetail;

        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_section, null);
        LogManager.getInstance().logCrash(getLogTag(),"ON_CREATE_VIEW",getContext());
        bindViews(rootView);
        // Only a visible tab loads while its view is built. Hidden tabs wait for
        // setUserVisibleHint(true).
        if (getUserVisibleHint() && !loadRequested) {
            loadRequested = true;
            progressBar.setVisibility(View.VISIBLE);
            loadFeed();
        }

        setupSwipeRefresh();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogManager.getInstance().logCrash(getLogTag(),"SET_USER_VISIBLE_HINT",getContext());
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Catches the NullPointerException raised when setUserVisibleHint runs before
            // bindViews. loadRequested stays false, so onCreateView starts the load later.
            try {
                if (!loadRequested) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadFeed();
                    loadRequested = true;
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoReceiver == null) {
            registerReceivers();
        }
    }

    private void registerReceivers() {
        LogManager.getInstance().logCrash(getLogTag(),"REGISTER_RECEIVERS",getContext());
        videoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Only the visible tab reacts, and it only scrolls. The adapter's posts are
                    // left unchanged.
                    if (getUserVisibleHint()) {
                        int currentItemPosition = intent.getIntExtra("current_item_position", 0);
                        if (adapter != null) {
                            if (nativeAdAdapter != null) {
                                // Maps the returned item index to a FeedAdapter position, then
                                // through the ad wrapper if one exists. The item is left 200
                                // pixels below the top edge.
                                currentItemPosition = NativeAdInsertAdapter.toAdapterPosition(adapter.toAdapterPosition(currentItemPosition));
                                LinearLayoutManager mRecyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                mRecyclerViewLayoutManager.scrollToPositionWithOffset(currentItemPosition, 200);
                            }
                            else{
                                currentItemPosition = adapter.toAdapterPosition(currentItemPosition);
                                LinearLayoutManager mRecyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                mRecyclerViewLayoutManager.scrollToPositionWithOffset(currentItemPosition, 200);
                            }



                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // Registered on the host activity for the "video_activity_return" action. Only senders
        // holding Scorp.BROADCAST_PERMISSION are delivered.
        getActivity().registerReceiver(videoReceiver, new IntentFilter("video_activity_return"), Scorp.BROADCAST_PERMISSION, null);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the next view built for this instance trigger a fresh load.
        loadRequested = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        LogManager.getInstance().logCrash(getLogTag(),"UNREGISTER_RECEIVERS",getContext());
        if (videoReceiver != null) {
            try {
                // Errors while unregistering are ignored. Clearing the field lets a later onResume
                // register again.
                getContext().unregisterReceiver(videoReceiver);

            } catch (Exception e) {

            }
            videoReceiver = null;
        }
    }

    @Override
    public void scrollToTop() {
        LogManager.getInstance().logCrash(getLogTag(),"SCROLL_TO_TOP",getContext());
        if (getUserVisibleHint()) {
            // Hidden tabs ignore the request, so only the tab on screen moves to position 0.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
        }
    }

    @Override
    public CharSequence getTitle(Resources resources) {
        LogManager.getInstance().logCrash(getLogTag(),"GET_TITLE",getContext());
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public String getTabName() {
        LogManager.getInstance().logCrash(getLogTag(),"GET_SELF_TAG",getContext());
        // Built on the first call only, so a later setTitle does not change the tag. For example,
        // the title "Likes" gives "LikesTAG", and a null title gives "nullTAG" through string
        // concatenation.
        if (selfTag.isEmpty()) {
            selfTag = this.title + "TAG";
        }
        return selfTag;
    }

    private void setupSwipeRefresh() {
        LogManager.getInstance().logCrash(getLogTag(),"SET_SWIPE_REFRESH",getContext());
        // For example, feedType 13 turns swipe off, while 15 keeps it on. The listener below is
        // still attached in every case.
        if (feedType != 15 && feedType != 16 && feedType != 17) {
            swipeLayout.setEnabled(false);
        }
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });

    }

    /**
     * Shows the progress bar and empties the list until the reply attaches a new adapter. Any
     * listener stored earlier is still called when the load ends.
     */
    public void refreshFeed() {
        LogManager.getInstance().logCrash(getLogTag(),"REFRESH_FEED/WITHOUT_LISTENER",getContext());
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        loadFeed();
    }

    /**
     * Replaces any earlier listener. It is stored after the request starts and is read when
     * onFeedLoaded reaches onItemsLoadComplete.
     */
    public void refreshFeedWithListener(OnLoadCompleteListener listener) {
        LogManager.getInstance().logCrash(getLogTag(),"REFRESH_FEED/WITH_LISTENER",getContext());
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        loadFeed();
        refreshListener = listener;
    }

    /**
     * Runs at the end of every onFeedLoaded that has a context, so both the swipe spinner and the
     * listener are settled after each load.
     */
    void onItemsLoadComplete() {
        swipeLayout.setRefreshing(false);
        if (refreshListener != null) {
            refreshListener.onLoadComplete();
        }
    }

    private void bindViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
    }

    private void loadFeed() {
        // Any other value, such as 19, sends no request, and the progress bar shown by the caller
        // stays visible.
        switch (feedType) {
            case 0:
                loadLatestFeeds();
                break;
            case 1:
                loadAdvancedFeed();
                break;
            case 2:
                loadFeaturedFeeds();
                break;
            case 11:
                loadHotTopicFeeds();
                break;
            case 12:
                loadRecentTopicFeeds();
                break;
            case 13:
                loadProfilePosts();
                break;
            case 14:
                loadProfileLikedPosts();
                break;
            case 15:
                loadAudioFeeds();
                break;
            case 16:
                loadAudioCategoryFeeds();
                break;
            case 17:
                loadAudioRelatedFeeds();
                break;
            case 18:
                loadTopicFeeds();
                break;
        }
    }

    private void loadProfileLikedPosts() {
        new ScorpApi().getUserLikes(getActivity(), new FeedRequest(getContext()), profileUserId, this);
    }

    private void loadProfilePosts() {
        new ScorpApi().getUserPosts(getActivity(), new FeedRequest(getContext()), profileUserId, this);
    }

    private void loadHotTopicFeeds() {
        // The topic loaders pass feedId, not profileUserId or audioId, as the id for the request.
        new ScorpApi().getTopicPopularPosts(getActivity(), new FeedRequest(getContext()), feedId, this);
    }

    private void loadRecentTopicFeeds() {
        new ScorpApi().getTopicRecentPosts(getActivity(), new FeedRequest(getContext()), feedId, this);
    }

    private void loadTopicFeeds() {
        new ScorpApi().getTopicTrendingPosts(getActivity(), new FeedRequest(getContext()), feedId, this);
    }

    private void loadAdvancedFeed() {
        new ScorpApi().getAdvancedFeed(getActivity(), new FeedRequest(getContext()), this);
    }

    private void loadLatestFeeds() {
        new ScorpApi().getHomeFeed(getActivity(), new FeedRequest(getContext()), this);
    }

    private void loadFeaturedFeeds() {
        new ScorpApi().getFeaturedFeed(getActivity(), new FeedRequest(getContext()), this);
    }

    private void loadAudioFeeds() {
        new ScorpApi().getAudioPopularPosts(getActivity(), new FeedRequest(getContext()), audioId, this);
    }

    private void loadAudioCategoryFeeds() {
        new ScorpApi().getAudioRecentPosts(getActivity(), new FeedRequest(getContext()), audioId, this);
    }

    private void loadAudioRelatedFeeds() {
        new ScorpApi().getAudioTrendingPosts(getActivity(), new FeedRequest(getContext()), audioId, this);
    }

    @Override
    public void onFeedLoaded(FeedResponse response) {
        // The reply can arrive after the page is gone, as when a restored page is replaced.
        if (getContext() == null)
            return;
        progressBar.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // For example, profileUserId 42 with feedType 13 gives FEED_PROFILE, and any other
        // feedType, such as 14, gives FEED_PROFILE_LIKED. With profileUserId -1, audioId 3 gives
        // the audio mode and feedId 9 gives the topic mode.
        if (profileUserId <= 0) {
            if (feedId == 0 && audioId == 0)
                adapter = new FeedAdapter(response.posts, feedType, response, FeedAdapter.FeedType.FEED_MAIN);
            else if (audioId != 0) {
                adapter = new FeedAdapter(response.posts, feedType, response, FeedAdapter.FeedType.FEED_EXTERNAL_AUDIO_DETAIL, audioDetail);
            } else {
                adapter = new FeedAdapter(response.posts, feedType, response, FeedAdapter.FeedType.FEED_TOPIC_DETAIL, feedId, topic);

            }
        } else {
            if (feedType == 13) {
                adapter = new FeedAdapter(response.posts, feedType, response, FeedAdapter.FeedType.FEED_PROFILE, profileUserId, 0);
            } else {
                adapter = new FeedAdapter(response.posts, feedType, response, FeedAdapter.FeedType.FEED_PROFILE_LIKED, profileUserId, 0);
            }

        }


        if (adapter != null) {

            // Stays 0 unless every settings level is present and reading the value succeeds, so
            // missing settings mean no ad wrapper.
            int native_ads_feed_open = 0;

            WelcomeResponse mResponse = Scorp.getInstance().getWelcomeResponse(getContext());

            if (mResponse!=null && mResponse.settings!=null && mResponse.settings.extra_options!=null && mResponse.settings.extra_options.ads!=null){
                try {
                    native_ads_feed_open = mResponse.settings.extra_options.ads.native_ads_feed_open;
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            if (native_ads_feed_open == 1) {
                nativeAdAdapter = NativeAdInsertAdapter.NativeAdAdapterBuilder.create(adapter, getContext()).build();
            }

            // The wrapper is attached only in the same load that built it around the new adapter.
            recyclerView.setAdapter(native_ads_feed_open == 1 ? nativeAdAdapter :adapter);
            if (redirectUrl != null) {
                try {
                    // Auto-play the first item when the link carries o=1
                    Map<String, List<String>> query = Utils.parseQueryParams(new URL(redirectUrl));
                    // Auto-play starts only when the first "o" value is exactly "1". A missing
                    // "o", "o=0", or a malformed URL does nothing, because the exception is
                    // caught.
                    if (query != null && query.containsKey("o") && query.get("o").get(0).equals("1")) {
                        adapter.autoPlayVideo(0, getContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when parsing fails or o is not 1, so refreshes never re-read an old
            // link.
            redirectUrl = null;
        }
        onItemsLoadComplete();

    }

    @Override
    public boolean canScrollInDirection(int direction) {
        // Before the view exists, the tab reports that it can scroll in any direction.
        if (recyclerView == null) {
            return true;
        }
        return recyclerView != null && recyclerView.canScrollVertically(direction);
    }

    @Override
    public void smoothScrollBy(int deltaY, long duration) {
        // Scrolls only on the vertical axis, and does nothing before the view exists.
        if (recyclerView != null) {
            recyclerView.smoothScrollBy(0, deltaY);
        }
    }

    @Override
    public String getLogTag() {
        return "FEED_SECTION_FRAGMENT_SCROLLABLE";
    }

    /**
     * Called from onItemsLoadComplete after each load once refreshFeedWithListener has stored it.
     */
    public interface OnLoadCompleteListener {
        void onLoadComplete();
    }
}
