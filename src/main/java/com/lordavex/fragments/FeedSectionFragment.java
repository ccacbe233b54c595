/*
 * Shows one feed in a RecyclerView and picks which ScorpApi request to make from feedId. The first
 * load starts once the page is both visible and has views: onCreateView and setUserVisibleHint can
 * each start it, and loadRequested keeps it from running twice until onDestroyView clears it. The
 * reply comes back through onFeedLoaded. That method builds a FeedAdapter, wraps it in a
 * NativeAdInsertAdapter when the welcome settings ask for it, and then starts auto-play either at
 * once or after a dialog built from dialogMessage. A broadcast receiver, registered in onResume
 * and removed in onDestroy, copies the shared video post list from the Scorp singleton into the
 * adapter and scrolls to the position sent back.
 */
package com.lordavex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.R;
import com.lordavex.ScrollToTopFragment;
import com.lordavex.adapters.FeedAdapter;
import com.lordavex.adapters.NativeAdInsertAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FeedRequest;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;


/**
 * Implements FeedListener, so every ScorpApi request made by the load methods below reports its
 * result to onFeedLoaded on this same instance.
 */
public class FeedSectionFragment extends ScrollToTopFragment implements ScorpApi.FeedListener {


    public String title, feedName;
    private Topic topic;
    private ProgressBar progressBar;
    private TextView infoText;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Chooses the loader in loadFeed (0, 1, 2 and 11 to 19) and decides whether bindViews shows
     * the info text. It is also the second argument of every FeedAdapter built in onFeedLoaded.
     */
    public int feedId;
    /**
     * Zero means no topic. With audioId also 0, onFeedLoaded uses the main adapter mode.
     */
    int topicId;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Read only in bindViews, so setSwipeDisabled has an effect only when it is called before the
     * view is created.
     */
    private Boolean swipeDisabled = false;
    /**
     * Set by whichever of onCreateView or setUserVisibleHint starts the first load, so the other
     * skips it. It goes back to false in onDestroyView, so a rebuilt view loads again.
     */
    private Boolean loadRequested = false;
    private BroadcastReceiver videoReceiver;
    private FeedAdapter adapter;
    private NativeAdInsertAdapter nativeAdAdapter;
    private int profileUserId = -1;
    public int selectedId = -1;
    private SoundCategoryDetail audioDetail;
    /**
     * Zero means no audio detail. Any non-zero value makes onFeedLoaded use the external-audio
     * adapter mode, whatever topicId holds.
     */
    private int audioId = 0;
    /**
     * "open" means auto-play starts as soon as the feed arrives. Any other non-null text is first
     * shown in a dialog and auto-play waits for its button. After either path the field is null,
     * so later loads skip both.
     */
    public String dialogMessage = "open";


    public FeedSectionFragment() {

    }

    /**
     * The values go straight into fields, not into an arguments Bundle, so a fragment the system
     * recreates through the empty constructor starts with the defaults. Here topicId stays 0,
     * which gives the main adapter mode.
     */
    public static FeedSectionFragment newInstance(String feedName, int id, Toolbar toolbar) {
        FeedSectionFragment fragment = new FeedSectionFragment();
        fragment.feedId = id;
        fragment.feedName = feedName;
        fragment.toolbar = toolbar;
        return fragment;
    }

    /**
     * The feedType argument goes into feedId and id goes into topicId, so a non-zero id switches
     * onFeedLoaded to the topic-detail mode.
     */
    public static FeedSectionFragment newInstance(String feedName, int feedType, int id, Topic topic, Toolbar toolbar) {
        FeedSectionFragment fragment = new FeedSectionFragment();
        fragment.feedId = feedType;
        fragment.feedName = feedName;
        fragment.topicId = id;
        fragment.topic = topic;
        fragment.toolbar = toolbar;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_section, null);
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"ON_CREATE_VIEW",getContext());
        bindViews(rootView);
        // A page that is already visible when its view is built loads at once. A page built
        // off-screen waits for setUserVisibleHint(true).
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
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"SET_USER_VISIBLE_HINT",getContext());
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // setUserVisibleHint can run before onCreateView, while progressBar is still null. The
            // NullPointerException is caught before loadFeed and before loadRequested is set, so
            // onCreateView then starts the load.
            try {
                if (!loadRequested) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadFeed();

                    // Set only after loadFeed returns without throwing, so a failed attempt can be
                    // retried on the next visibility change.
                    loadRequested = true;

                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration outlives onPause and is undone only in onDestroy. The null check keeps
        // repeated resumes from registering a second receiver.
        if (videoReceiver == null) {
            registerReceivers();
        }
    }

    private void registerReceivers() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"REGISTER_RECEIVERS",getContext());
        videoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Acts only when this page is visible, the shared post list exists, and its
                    // origin equals this adapter's feedType. That way only the feed that opened
                    // the video screen takes the returned list.
                    if (getUserVisibleHint() && Scorp.getInstance().videoPosts != null && Scorp.getInstance().from != null && adapter != null && Scorp.getInstance().from == adapter.feedType) {

                        int currentItemPosition = intent.getIntExtra("current_item_position", 0);
                        // Replaces both the response and its post list with the shared copy, so
                        // posts loaded on the video screen appear here too before the scroll.
                        adapter.response = Scorp.getInstance().videoPosts;
                        adapter.posts = Scorp.getInstance().videoPosts.posts;
                        adapter.notifyDataSetChanged();

                        if (nativeAdAdapter != null) {
                            // The item index from the extra is first mapped to a FeedAdapter
                            // position. When ads are interleaved, it is then mapped again by
                            // NativeAdInsertAdapter. The scroll leaves the item 200 pixels below
                            // the list's top edge.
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
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // Listens for the "video_activity_return" action on the host activity. Only senders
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
        // Lets the next view built for this instance start a fresh load into its new RecyclerView.
        loadRequested = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"UNREGISTER_RECEIVERS",getContext());
        if (videoReceiver != null) {
            try {
                // Any exception, such as the receiver having been unregistered already, is
                // ignored. The field is still cleared, so a later onResume registers a new
                // receiver.
                getContext().unregisterReceiver(videoReceiver);

            } catch (Exception e) {

            }
            videoReceiver = null;
        }

    }


    @Override
    public void onScrollToTop() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"SCROLL_TO_TOP",getContext());
        if (getUserVisibleHint()) {
            // Only the visible page scrolls, so a shared scroll-to-top action does not move
            // off-screen tabs.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
        }
    }



    private void setupSwipeRefresh() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"SET_SWIPE_REFRESH",getContext());
        // The reload starts first. refreshListener, if set, is told afterwards, without waiting
        // for the reply.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });

    }

    public void refreshFeed() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"REFRESH_FEED",getContext());
        // The progress bar is hidden because the swipe spinner already shows the reload. Clearing
        // the adapter empties the list until onFeedLoaded attaches a new one.
        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(null);
        loadFeed();
    }


    void onItemsLoadComplete() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"ON_ITEMS_LOAD_COMPLETE",getContext());
        // Stops the swipe spinner. It is called from onFeedLoaded after the new adapter is
        // attached.
        swipeLayout.setRefreshing(false);
    }


    private void bindViews(View rootView) {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setEnabled(!swipeDisabled);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // The info text shows only for feed 1 when the sign-up and invite static flags are both
        // true and SignUpFragment.signedUp is false. onFeedLoaded hides it again once data
        // arrives.
        if (feedId == 1 && Scorp.getInstance().fromSignUp == true && FacebookFriendsFragment.inviteEnabled == true && SignUpFragment.signedUp == false) {

            infoText = (TextView) rootView.findViewById(R.id.txinformation);
            infoText.setVisibility(View.VISIBLE);

        } else {
            infoText = (TextView) rootView.findViewById(R.id.txinformation);
            infoText.setVisibility(View.GONE);
        }
    }

    private void loadFeed() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_FEED",getContext());
        // An id not listed here, such as 3, sends no request. After onCreateView the progress bar
        // then stays visible.
        switch (feedId) {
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
                loadUserPosts();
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
            case 19:
                loadDefaultFeed();
                break;
        }

    }

    private void loadDefaultFeed() {
        // Uses a FeedRequest and the context only. Unlike the other loaders, it passes neither a
        // user, topic nor audio id.
        new ScorpApi().getFeed(getContext(), new FeedRequest(getContext()), this);
    }

    private void loadUserPosts() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_USER_POSTS",getContext());
        new ScorpApi().getUserPosts(getActivity(), new FeedRequest(getContext()), profileUserId, this);
    }

    private void loadProfileLikedPosts() {
        new ScorpApi().getUserLikes(getActivity(), new FeedRequest(getContext()), profileUserId, this);
    }

    private void loadHotTopicFeeds() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_TOPIC_FEEDS_HOT",getContext());
        new ScorpApi().getTopicPopularPosts(getActivity(), new FeedRequest(getContext()), topicId, this);
    }

    private void loadRecentTopicFeeds() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_TOPIC_FEEDS_RECENT",getContext());
        new ScorpApi().getTopicRecentPosts(getActivity(), new FeedRequest(getContext()), topicId, this);
    }

    private void loadAdvancedFeed() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_ADVANCED_FEED",getContext());
        new ScorpApi().getAdvancedFeed(getActivity(), new FeedRequest(getContext()), this);
    }

    private void loadLatestFeeds() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_LATEST_FEEDS",getContext());
        new ScorpApi().getHomeFeed(getActivity(), new FeedRequest(getContext()), this);
    }

    private void loadTopicFeeds() {
        new ScorpApi().getTopicTrendingPosts(getActivity(), new FeedRequest(getContext()), topicId, this);
    }

    private void loadFeaturedFeeds() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_FEATURED_FEEDS",getContext());
        new ScorpApi().getFeaturedFeed(getActivity(), new FeedRequest(getContext()), this);
    }

    private void loadAudioFeeds() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_EXTERNAL_AUDIO_FEEDS",getContext());
        new ScorpApi().getAudioPopularPosts(getActivity(), new FeedRequest(getContext()), audioId, this);
    }

    private void loadAudioCategoryFeeds() {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_EXTERNAL_AUDIO_FEEDS",getContext());
        new ScorpApi().getAudioRecentPosts(getActivity(), new FeedRequest(getContext()), audioId, this);
    }

    private void loadAudioRelatedFeeds() {
        new ScorpApi().getAudioTrendingPosts(getActivity(), new FeedRequest(getContext()), audioId, this);
    }


    /**
     * A new LinearLayoutManager and adapter are built on every reply, so a refresh replaces the
     * whole list rather than appending to it.
     */
    @Override
    public void onFeedLoaded(FeedResponse response) {
        LogManager.getInstance().logCrash(getLogTag()+" FEED NAME :"+feedName+" FEED_ID :"+feedId,"GET_FEED_SUCCESS",getContext());
        infoText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // For example, topicId 0 with audioId 0 gives FEED_MAIN, and audioId 5 gives the audio
        // mode whatever topicId is. topicId 7 with audioId 0 gives the topic-detail mode with the
        // stored topic.
        if (topicId == 0 && audioId == 0) {
            adapter = new FeedAdapter(response.posts, feedId, response, FeedAdapter.FeedType.FEED_MAIN);
        } else if (audioId != 0) {
            adapter = new FeedAdapter(response.posts, feedId, response, FeedAdapter.FeedType.FEED_EXTERNAL_AUDIO_DETAIL, audioDetail);
        } else {
            adapter = new FeedAdapter(response.posts, feedId, response, FeedAdapter.FeedType.FEED_TOPIC_DETAIL, topicId, topic);
        }


        // Defaults to 0, so a missing welcome response or any missing settings level means no ad
        // wrapper. A failure while reading the value keeps 0 as well.
        int native_ads_feed_open = 0;

        WelcomeResponse mResponse = Scorp.getInstance().getWelcomeResponse(getContext());

        if (mResponse != null && mResponse.settings != null && mResponse.settings.extra_options != null && mResponse.settings.extra_options.ads != null) {
            try {
                native_ads_feed_open = mResponse.settings.extra_options.ads.native_ads_feed_open;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // The wrapper is kept in a field because the video receiver checks it to decide whether
        // positions need the extra ad mapping.
        if (native_ads_feed_open == 1) {
          nativeAdAdapter = NativeAdInsertAdapter.NativeAdAdapterBuilder.create(adapter, getContext()).build();
        }


        // The same flag decides what is attached, so the wrapper is used only when it was just
        // built with the new adapter.
        recyclerView.setAdapter(native_ads_feed_open == 1 ? nativeAdAdapter : adapter);

        onItemsLoadComplete();


        if (dialogMessage != null) {
            if (!dialogMessage.equals("open")) {

                // Auto-play waits for the dialog's button. dialogMessage is cleared only there, so
                // a reload that finishes before the click shows the dialog again.
                DialogManager.getInstance().showTextCallbackDialog(dialogMessage, getContext(), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        applyPendingAdapterState();


                        dialogMessage = null;
                    }
                });

            } else {
                applyPendingAdapterState();

                dialogMessage = null;

            }
        }
    }

    /**
     * Starts auto-play at adapter position 0. Failures are printed and do not stop the rest of the
     * load.
     */
    private void applyPendingAdapterState() {
        try {

            adapter.autoPlayVideo(0, getContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before onCreateView, because bindViews is the only place the value is
     * applied.
     */
    public void setSwipeDisabled(Boolean swipeDisabled) {
        this.swipeDisabled = swipeDisabled;
    }

    @Override
    public String getLogTag() {
        return "FEED_SECTION_FRAGMENT";
    }
}
