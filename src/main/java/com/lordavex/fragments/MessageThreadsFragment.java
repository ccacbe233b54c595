/*
 * Shows the inbox tab: a paged list of conversation rows headed by one ad cell, above a horizontal
 * strip of users that is fetched separately. onCreateView inflates the layout, and bindViews wires
 * every view and starts three loads: the native ad, the first inbox page and the strip. Inbox data
 * flows from ScorpApi into a new ThreadsAdapter, which then fetches later pages by passing itself
 * as the inbox listener. Changes recorded in the shared Scorp store (new last packets, deletions,
 * blocks, unblocks) are applied to the adapter in onResume, and each cache is cleared once
 * applied. Scrolling the strip drives a delayed highlight of the first visible user and that
 * user's bio.
 */
package com.lordavex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lordavex.R;
import com.lordavex.ScrollToTopFragment;
import com.lordavex.activities.DecideAnonymousMessagesActivity;
import com.lordavex.activities.GenericVideoPlayerActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.adapters.ShuffleAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.BoostSwipeableArea;
import com.lordavex.network.responsemodels.Owner;
import com.lordavex.network.responsemodels.UserSettings;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.network.responsemodels.conversation.Conversation;
import com.lordavex.network.responsemodels.conversation.ConversationInboxResponse;
import com.lordavex.network.responsemodels.conversation.ConversationStatus;
import com.lordavex.network.responsemodels.conversation.Packet;
import com.lordavex.payment.PurchaseShuffleActivity;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.views.CircleImageView;
import com.lordavex.views.GravitySnapHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds at most one ThreadsAdapter and one NativeAd at a time; either may be replaced by a later
 * load, so callbacks work on the fields rather than on captured copies.
 */
public class MessageThreadsFragment extends ScrollToTopFragment {

    /**
     * Set to true when the fallback placement fails after the primary one did; because it is
     * static, every instance shares it and other classes can read it.
     */
    public static boolean sNewMessageAdFailed = false;

    private AppBarLayout appBarLayout;
    private Toolbar threadsToolbar;
    private LinearLayout emptyView;
    private RecyclerView threadList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private CardView newMessageIndicator;
    /**
     * Replaced on each successful inbox load, or created when an ad arrives before any adapter
     * exists; the onResume update steps do nothing while it is null.
     */
    private ThreadsAdapter threadAdapter;
    /**
     * Latest requested ad; loadNativeAd overwrites it before loading, so callbacks from an earlier
     * request no longer match it.
     */
    private NativeAd nativeAd;
    /**
     * Reset on every load and set by the impression callback; refreshNativeAd reloads only once
     * the current ad has been seen.
     */
    private boolean adImpressionLogged = false;

    private FrameLayout shuffleContainer;
    private LinearLayout boostProgressLayout;
    private RecyclerView shuffleRecyclerView;
    private TextView shuffleTitleText;
    private TextView shuffleInfoText;
    private TextView activeUsersText;
    private TextView highlightedBioText;
    private LinearLayout shuffleInfoLayout;
    private ProgressBar highlightedProgress;
    private Handler handler;
    /**
     * Built from the server user list; it stays null until the first successful strip load, which
     * is why scrollSettleRunnable and the tooltip click check it first.
     */
    private ShuffleAdapter boostAreaAdapter;
    private LinearLayout tooltipLayout;

    /**
     * Attached only after a non-empty strip load and removed before each adapter swap.
     */
    private RecyclerView.OnScrollListener boostScrollListener;
    /**
     * Posted with a delay when scrolling stops; pending posts are removed first, so only the last
     * stop within the delay runs it.
     */
    private Runnable scrollSettleRunnable;

    /**
     * Limit for the tutorial counter: once the stored count exceeds it, for example 4 > 3, the
     * info row is replaced by the active-users text.
     */
    private final int shuffleLimit = 3;
    /**
     * Request code of the tutorial video; onActivityResult reacts to it whatever the result code
     * is.
     */
    private final int VIDEO_REQUEST_CODE = 1041;

    /**
     * Sets no arguments; all state is built in onCreateView.
     */
    public static MessageThreadsFragment newInstance() {
        MessageThreadsFragment fragment = new MessageThreadsFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onPrepareOptionsMenu to be called, where the menu is emptied for this tab.
        setHasOptionsMenu(true);
    }

    /**
     * Loads one Audience Network native ad. If primary is true and the load fails, the method
     * calls itself once with false to try the fallback placement.
     */
    private void loadNativeAd(final Boolean primary) {
        adImpressionLogged = false;
        // Overwriting the field here is what lets onAdLoaded ignore ads from an earlier request.
        nativeAd = new NativeAd(context, primary? "YOUR_FB_NATIVE_AD_PLACEMENT_ID_PRIMARY" : "YOUR_FB_NATIVE_AD_PLACEMENT_ID_FALLBACK");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());

                // Only a primary failure retries, so one call chain makes at most two requests:
                // primary, then fallback.
                if (primary)
                    loadNativeAd(false);

                // After the fallback also fails, the static flag is raised and the list is
                // redrawn.
                if (!primary) {
                    sNewMessageAdFailed = true;

                    if (threadAdapter != null)
                        threadAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Identity check: an ad whose request was replaced by a newer loadNativeAd call no
                // longer equals the field and is dropped.
                if (Boolean.valueOf(ad == nativeAd)) {
                    if (threadAdapter != null) {
                        threadAdapter.setNativeAd(nativeAd);
                        threadAdapter.notifyDataSetChanged();
                    } else {
                        // When the ad arrives before the first inbox response, an adapter over an
                        // empty conversation list is created, so the ad cell shows instead of the
                        // empty view; loadConversations replaces this adapter later.
                        ConversationInboxResponse fakeConversationInboxResponse = new ConversationInboxResponse();
                        fakeConversationInboxResponse.conversationStatuses = new ArrayList<>();
                        threadAdapter = new ThreadsAdapter(fakeConversationInboxResponse, getContext());
                        threadAdapter.setNativeAd(nativeAd);
                        threadList.setAdapter(threadAdapter);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Marks the current ad as seen, so refreshNativeAd may swap it.
                adImpressionLogged = true;
            }
        });

        nativeAd.loadAd();
    }

    /**
     * Uses threadsToolbar, so bindViews must run first, and the unchecked cast needs an
     * AppCompatActivity host.
     */
    private void setupToolbar() {
        threadsToolbar.setTitle(R.string.toolbar_title_message_threads);
        ((AppCompatActivity) getActivity()).setSupportActionBar(threadsToolbar);
    }

    /**
     * Public hook for outside callers. It does nothing until an ad has loaded and logged an
     * impression, so an ad that has not been seen is not replaced.
     */
    public void refreshNativeAd() {
        if (nativeAd != null && adImpressionLogged) {
            loadNativeAd(true);
        }
    }

    /**
     * Runs once per created view. Besides finding views, it starts the native ad, inbox and strip
     * loads and registers every listener, so calling it again would send those requests again.
     */
    private void bindViews(View view) {
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);

        threadsToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Also stored in the inherited toolbar field, for the base class.
        toolbar = threadsToolbar;

        emptyView = (LinearLayout) view.findViewById(R.id.emptyview);
        threadList = (RecyclerView) view.findViewById(R.id.lstMessageThreads);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        // Pull-to-refresh reloads both the inbox and the strip; the strip callbacks and both inbox
        // callbacks turn the spinner off again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadConversations();
                loadBoostArea(true);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        threadList.setLayoutManager(new LinearLayoutManager(getContext()));

        newMessageIndicator = (CardView) view.findViewById(R.id.new_message_indicator);
        // Tapping the new-message banner reloads the inbox and hides the banner; a successful load
        // hides it again too.
        newMessageIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRefreshLayout.setRefreshing(true);
                loadConversations();
                newMessageIndicator.setVisibility(View.GONE);
            }
        });

        // Native Ad
        boolean enabled = true;
        // Ads stay on by default. An exception from a missing welcome response, or from a null
        // step in the settings chain, leaves enabled true; only a value other than 1 turns them
        // off.
        try {
            enabled = Scorp.getInstance().getWelcomeResponse(context).settings.extra_options.ads.conversation_inbox_native_ads == 1;
        } catch (Exception ignored) {
        }

        if (enabled)
            loadNativeAd(true);

        // The spinner is set before the request so the first load shows progress; both inbox
        // callbacks clear it.
        swipeRefreshLayout.setRefreshing(true);
        loadConversations();

        // Shuffle
        shuffleContainer = (FrameLayout) view.findViewById(R.id.shuffle_container);
        boostProgressLayout = (LinearLayout) view.findViewById(R.id.progress_bar_linearlayout);
        activeUsersText = (TextView) view.findViewById(R.id.shuffle_active_users_textview);
        shuffleTitleText = (TextView) view.findViewById(R.id.shuffle_title_textview);
        shuffleInfoText = (TextView) view.findViewById(R.id.shuffle_info_textview);
        highlightedBioText = (TextView) view.findViewById(R.id.txt_highlightedbio);
        highlightedProgress = (ProgressBar) view.findViewById(R.id.progressBarHighlighted);

        shuffleInfoLayout = (LinearLayout) view.findViewById(R.id.shuffle_info_linearlayout);
        // Plays the tutorial video only when the welcome response carries a tutorial_video URL;
        // otherwise the tap returns before the counter, the activity start or the log.
        shuffleInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WelcomeResponse response = Scorp.getInstance().getWelcomeResponse(MessageThreadsFragment.this.getContext());

                if (response == null ||
                        response.settings == null || response.settings.extra_options == null ||
                        response.settings.extra_options.shuffle == null ||
                        response.settings.extra_options.shuffle.tutorial_video == null) {
                    return;
                }

                String videoUrl = response.settings.extra_options.shuffle.tutorial_video;

                // Update shuffle tutorial count
                Scorp.getInstance().updateShuffleInfoCount(MessageThreadsFragment.this.getActivity(), true);

                Intent intent = new Intent(MessageThreadsFragment.this.getContext(), GenericVideoPlayerActivity.class);
                intent.putExtra("videoUrl", videoUrl);
                intent.putExtra("videoType", 12);
                // Started for a result, so onActivityResult can show the tooltip and the decide
                // screen once the video closes.
                MessageThreadsFragment.this.startActivityForResult(intent, VIDEO_REQUEST_CODE);

                AnalyticsHelper.getInstance().logToDestination(MessageThreadsFragment.this.getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_WHAT_IS_SHUFFLE_BUTTON_TAPPED, null);
            }
        });

        // The counter is read here with null and updated with true when the tutorial opens. When
        // the returned count exceeds shuffleLimit, the info row gives way to the active-users
        // text.
        if (Scorp.getInstance().updateShuffleInfoCount(getActivity(), null) > shuffleLimit) {
            shuffleInfoLayout.setVisibility(View.GONE);
            activeUsersText.setVisibility(View.VISIBLE);
        }

        // Tapping the strip title forces a strip reload and logs the tap.
        view.findViewById(R.id.shuffle_title_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadBoostArea(true);

                AnalyticsHelper.getInstance().logToDestination(MessageThreadsFragment.this.getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SHUFFLE_BUTTON_TAPPED, null);
            }
        });

        tooltipLayout = (LinearLayout) view.findViewById(R.id.lyt_tooltip);
        // The tooltip shows only while it has not been marked shown, which openBoostConversation
        // does, and only when shuffle info is enabled.
        if (!Scorp.getInstance().isShuffleInfoTooltipShown(getContext()) && Scorp.getInstance().isShuffleInfoEnabled(getContext())) {
            tooltipLayout.setVisibility(View.VISIBLE);

            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_TOOLTIP_ON_BOOST_AREA_SHOWN, null);

            tooltipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // shuffleRecyclerView is read at click time and is assigned below, before any
                    // click can happen. findFirstVisibleItemPosition gives -1 when no item is
                    // visible, so the sum is 0 and the guard skips. Example: first visible
                    // position 2 gives 3, which opens users.get(2).
                    int currentBoostAreaVisibleUser = ((LinearLayoutManager)shuffleRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() + 1;

                    if (currentBoostAreaVisibleUser != 0 && boostAreaAdapter != null && boostAreaAdapter.getUsers() != null)
                        openBoostConversation(boostAreaAdapter.getUsers().get(currentBoostAreaVisibleUser - 1));
                }
            });
        }

        // Horizontal strip; the snap helper is attached but disabled right away.
        shuffleRecyclerView = (RecyclerView) view.findViewById(R.id.shuffle_recyclerView);
        GravitySnapHelper gravitySnapHelper = new GravitySnapHelper(Gravity.START);
        gravitySnapHelper.attachToRecyclerView(shuffleRecyclerView);
        gravitySnapHelper.setEnabled(false);
        shuffleRecyclerView.setHasFixedSize(true);
        shuffleRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The tag records the latest scroll state, starting at idle; boostScrollListener rewrites
        // it on every state change.
        shuffleRecyclerView.setTag(RecyclerView.SCROLL_STATE_IDLE);

        // Twenty null users give the strip items to lay out until loadBoostArea installs an
        // adapter built from the server list.
        ArrayList<Owner> dummyUserList = new ArrayList<>();
        for (int i = 0; i < 20; i++) { dummyUserList.add(null); }
        ShuffleAdapter shuffleAdapter = new ShuffleAdapter(dummyUserList, null, null, null, getContext());
        shuffleRecyclerView.setAdapter(shuffleAdapter);

        // First strip load; pull-to-refresh and the title tap reload it with forceRefresh true.
        loadBoostArea(false);

        // Used only as a null check in the scroll listener; nothing is posted to it.
        handler = new Handler();

        // Highlights the first visible user once scrolling has settled: it hides the bio spinner,
        // writes that user's colored bio, stores the position in the bio view's tag and turns on
        // the cell highlight.
        scrollSettleRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns early while any view is missing or the user list is empty, for example
                // before the first strip load.
                if (shuffleRecyclerView == null || highlightedProgress == null || boostAreaAdapter == null || boostAreaAdapter.getUsers().size() <= 0 || highlightedBioText == null)
                    return;

                // Same position-plus-one scheme as the tooltip: -1 for no visible item becomes 0
                // and returns below. Position 0 gives 1, so the holder at adapter position 1 is
                // highlighted and users.get(0) supplies the bio.
                int currentBoostAreaVisibleUser = ((LinearLayoutManager) shuffleRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() + 1;

                if (currentBoostAreaVisibleUser == 0)
                    return;

                // Null when that position is not laid out; nothing is then highlighted, and the
                // spinner stays visible as resetHighlight left it.
                ShuffleAdapter.ShuffleViewHolder holder = (ShuffleAdapter.ShuffleViewHolder)shuffleRecyclerView.findViewHolderForAdapterPosition(currentBoostAreaVisibleUser);

                if (holder == null)
                    return;

                // Highlight
                highlightedProgress.setVisibility(View.GONE);
                showHighlightedBio(boostAreaAdapter.getUsers().get(currentBoostAreaVisibleUser - 1));

                // The position is stored on the view so a later tap opens the user highlighted at
                // that moment, not whoever is visible when the tap happens.
                highlightedBioText.setTag(currentBoostAreaVisibleUser);
                highlightedBioText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBoostConversation(boostAreaAdapter.getUsers().get((Integer)highlightedBioText.getTag() - 1));
                    }
                });
                holder.setHighlighted(true);
            }
        };

        // On every strip state change, in this order: record the state, log a drag, clear
        // highlights, toggle pull-to-refresh, adjust the first cell, and on idle schedule
        // scrollSettleRunnable.
        boostScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                shuffleRecyclerView.setTag(newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    AnalyticsHelper.getInstance().logToDestination(MessageThreadsFragment.this.getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_AREA_SWIPE_ACTION, null);

                // Reset the prev highlighted users
                resetHighlight();
                // Pull-to-refresh is off while the strip is being dragged, so the vertical refresh
                // gesture does not compete with the horizontal drag; it turns back on for settling
                // and idle.
                setSwipeEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);

                if (shuffleRecyclerView == null)
                    return;

                // Hide username for first user
                int firstVisibleUser = ((LinearLayoutManager) shuffleRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // While the strip moves and its first item is fully visible, that cell's username
                // is hidden and its highlight made invisible; the idle block below reverses this.
                if (firstVisibleUser == 0) {
                    ShuffleAdapter.ShuffleViewHolder holder = (ShuffleAdapter.ShuffleViewHolder)shuffleRecyclerView.findViewHolderForAdapterPosition(firstVisibleUser);
                    if (holder != null) {
                        holder.userName.setVisibility(View.GONE);
                        holder.highlight.setVisibility(View.INVISIBLE);
                    }
                }

                // Only the idle state goes on to restore the first cell and schedule the
                // highlight.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || handler == null)
                    return;

                if (firstVisibleUser == 0) {
                    ShuffleAdapter.ShuffleViewHolder holder = (ShuffleAdapter.ShuffleViewHolder) shuffleRecyclerView.findViewHolderForAdapterPosition(firstVisibleUser);
                    if (holder != null) {
                        holder.userName.setVisibility(View.VISIBLE);
                        holder.highlight.setVisibility(View.GONE);
                    }
                }

                // run scrollSettleRunnable
                shuffleRecyclerView.removeCallbacks(scrollSettleRunnable);
                // Removing pending posts first debounces the highlight: two idle states 100 ms
                // apart post once, and the highlight runs 350 ms after the later one.
                shuffleRecyclerView.postDelayed(scrollSettleRunnable, 350);
            }
        };

        // Tells the server the strip is hidden, hides the container at once, then stores
        // shuffle_hidden in the cached welcome response so bindViews and onResume keep it hidden.
        // If that cache or its settings are missing, the exception is swallowed after the
        // container is hidden, and no dialog appears.
        view.findViewById(R.id.close_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ScorpApi().setShuffleHidden(getContext(), true, null);
                shuffleContainer.setVisibility(View.GONE);
                try {
                    WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());
                    welcomeResponse.user.settings.shuffle_hidden = true;
                    Scorp.getInstance().saveWelcomeResponse(welcomeResponse, getContext());

                    DialogManager.getInstance().showMessageDialog(R.string.warning, getString(R.string.hidden_shuffle_dialog), getContext());
                } catch (Exception ignored) {
                }
            }
        });

        // Initial visibility comes from the cached user settings; when they are missing, the
        // container keeps the visibility set in the layout.
        try {
            UserSettings userSettings = Scorp.getInstance().getWelcomeResponse(getContext()).user.settings;

            shuffleContainer.setVisibility(userSettings.shuffle_hidden? View.GONE : View.VISIBLE);
        } catch (Exception e) {}
    }

    /**
     * Public so other components can block pull-to-refresh; does nothing before bindViews has set
     * the layout.
     */
    public void setSwipeEnabled(boolean enabled) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * Clears the bio, shows its spinner and unhighlights every laid-out cell, so only the cell
     * chosen by the next scrollSettleRunnable run is highlighted. The fields are used without null
     * checks, so bindViews must have run.
     */
    private void resetHighlight() {
        // Prevent from show highlighted bio for all users
        highlightedBioText.setText(null);
        highlightedProgress.setVisibility(View.VISIBLE);

        for (int i = 0; i < shuffleRecyclerView.getChildCount(); i++) {
            ShuffleAdapter.ShuffleViewHolder holder = (ShuffleAdapter.ShuffleViewHolder)shuffleRecyclerView.getChildViewHolder(shuffleRecyclerView.getChildAt(i));
            if (holder != null)
                holder.setHighlighted(false);
        }
    }

    /**
     * Shows the strip progress, fetches the strip and, on success, replaces the adapter with one
     * built from the returned users; forceRefresh is passed on unchanged when the countdown ends.
     */
    public void loadBoostArea(final Boolean forceRefresh) {
        boostProgressLayout.setVisibility(View.VISIBLE);

        new ScorpApi().getBoostSwipeableArea(getContext(), new ScorpApi.BoostSwipeableListener() {
            @Override
            public void onBoostSwipeableLoaded(BoostSwipeableArea area) {
                // The callback can arrive after the fragment is detached, so views are touched
                // only while isAdded is true; a null area or user list just ends the progress.
                if (!isAdded() || area == null || area.users == null) {
                    if (isAdded()) {
                        swipeRefreshLayout.setRefreshing(false);
                        boostProgressLayout.setVisibility(View.GONE);
                    }
                    return;
                }

                // Also clears the pull-to-refresh spinner started by a refresh that reloads both
                // lists.
                swipeRefreshLayout.setRefreshing(false);
                highlightedProgress.setVisibility(View.GONE);
                highlightedBioText.setText(null);
                // Removed before the adapter swap and added back only for a non-empty list, so the
                // listener is never attached twice.
                shuffleRecyclerView.removeOnScrollListener(boostScrollListener);
                boostProgressLayout.setVisibility(View.GONE);

                shuffleTitleText.setText(area.title);
                shuffleInfoText.setText(area.info_text_title);
                activeUsersText.setText(String.format("(%s)", area.description));

                // Rebuilt on every successful load, taking the boost button, status and refresh
                // icon from the same response; the previous adapter is dropped.
                boostAreaAdapter = new ShuffleAdapter(area.users, area.boost_button, area.boost_status, area.refresh_button.icon, getContext());
                boostAreaAdapter.setLayoutManager((LinearLayoutManager) shuffleRecyclerView.getLayoutManager());
                boostAreaAdapter.setListener(new ShuffleAdapter.ShuffleListener() {
                    @Override
                    public void onUserClick(Owner user) {
                        openBoostConversation(user);
                    }

                    @Override
                    public void onBoostClick(Boolean isBoostStatus) {
                        AnalyticsHelper.getInstance().logToDestination(
                                MessageThreadsFragment.this.getContext(),
                                AnalyticsHelper.LogDestination.FIREBASE,
                                isBoostStatus? AnalyticsHelper.ANALYTIC_BOOST_STATUS_BUTTON_TAPPED : AnalyticsHelper.ANALYTIC_BOOST_BUTTON_TAPPED,
                                null);
                        AnalyticsHelper.getInstance().logToDestination(
                                MessageThreadsFragment.this.getContext(),
                                AnalyticsHelper.LogDestination.FIREBASE,
                                isBoostStatus? AnalyticsHelper.ANALYTIC_BOOST_STATUS_PAGE_OPENED : AnalyticsHelper.ANALYTIC_BOOST_PURCHASE_PAGE_OPENED,
                                null);
                        MessageThreadsFragment.this.startActivity(new Intent(MessageThreadsFragment.this.getContext(), PurchaseShuffleActivity.class));
                    }

                    @Override
                    public void onTimeUp() {
                        // When the countdown ends, the strip reloads with the same forceRefresh
                        // value and the reload is logged as a refresh tap.
                        loadBoostArea(forceRefresh);

                        AnalyticsHelper.getInstance().logToDestination(MessageThreadsFragment.this.getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_REFRESH_BUTTON_TAPPED, null);
                    }

                    @Override
                    public void onBind() {
                        if (shuffleRecyclerView != null)
                            shuffleRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int firstVisibleUser = ((LinearLayoutManager) shuffleRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                    if (firstVisibleUser == 0) {
                                        ShuffleAdapter.ShuffleViewHolder holder = (ShuffleAdapter.ShuffleViewHolder)shuffleRecyclerView.findViewHolderForAdapterPosition(firstVisibleUser);
                                        if (holder != null) {
                                            holder.userName.setVisibility(View.VISIBLE);
                                            holder.highlight.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }, 100);
                    }
                });

                shuffleRecyclerView.setAdapter(boostAreaAdapter);

                if (area.users.size() > 0) {
                    shuffleRecyclerView.addOnScrollListener(boostScrollListener);
                    // The 200 ms delay lets the new adapter lay out, so
                    // findViewHolderForAdapterPosition can return a holder.
                    shuffleRecyclerView.postDelayed(scrollSettleRunnable, 200);
                }
            }

            @Override
            public void onBoostSwipeableFailed() {
                if (isAdded()) {
                    swipeRefreshLayout.setRefreshing(false);
                    boostProgressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds "username: info" and colors the username plus the ": " separator; for the username
     * "abc", the span covers characters 0 to 5, that is "abc: ".
     */
    private void showHighlightedBio(Owner user) {
        if (highlightedBioText == null)
            return;

        Spannable wordToSpan = new SpannableString(user.user.username + ": " + user.info);
        wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#A80110")), 0, user.user.username.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        highlightedBioText.setText(wordToSpan);
    }

    private void openBoostConversation(Owner user) {
        // Does nothing when the tapped user is the signed-in user, so the tooltip also stays.
        // Otherwise it opens a chat by user id, logs it, and marks the tooltip shown so bindViews
        // and onActivityResult will not show it again.
        if (user.user.id != Scorp.getInstance().getSavedUserId(getContext())) {
            // Open conversation screen
            Intent intent = new Intent(context, MessageDetailActivity.class);
            intent.putExtra("userId", user.user.id);
            intent.putExtra("userName", user.user.username);
            intent.putExtra("photo", user.small_picture);
            intent.putExtra("through", 1);
            context.startActivity(intent);

            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_ANONYMOUS_CONVERSATION_OPENED_FROM_BOOST_AREA, null);

            // Hide tooltip
            Scorp.getInstance().setShuffleInfoTooltipShown(getContext(), true);
            tooltipLayout.setVisibility(View.GONE);
            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_TOOLTIP_ON_BOOST_AREA_CLOSED, null);
        }
    }

    /**
     * Opens the decide screen only when the welcome-response chain down to data exists and on is
     * true; each text extra defaults to an empty string, so the activity always receives all six
     * keys.
     */
    private void openDecideAnonymousMessages() {
        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());

        if (welcomeResponse == null ||
                welcomeResponse.settings == null ||
                welcomeResponse.settings.extra_options == null ||
                welcomeResponse.settings.extra_options.shuffle == null ||
                welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages == null ||
                welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data == null ||
                !welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.on)
            return;

        Intent intent = new Intent(getContext(), DecideAnonymousMessagesActivity.class);
        if (welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.prompt != null)
            intent.putExtra("prompt", welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.prompt);
        else
            intent.putExtra("prompt", "");

        if (welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.deny_button_text != null)
            intent.putExtra("deny_button_text", welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.deny_button_text);
        else
            intent.putExtra("deny_button_text", "");

        if (welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.title != null)
            intent.putExtra("title", welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.title);
        else
            intent.putExtra("title", "");

        if (welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.footnote != null)
            intent.putExtra("footnote", welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.footnote);
        else
            intent.putExtra("footnote", "");

        if (welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.allow_button_text != null)
            intent.putExtra("allow_button_text", welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.allow_button_text);
        else
            intent.putExtra("allow_button_text", "");

        if (welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.description != null)
            intent.putExtra("description", welcomeResponse.settings.extra_options.shuffle.decide_anonymous_messages.data.description);
        else
            intent.putExtra("description", "");

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the tutorial video request, whatever its result code: the tooltip shows
        // again if it has not been marked shown, then the decide screen opens unless the user has
        // already decided.
        switch (requestCode) {
            case VIDEO_REQUEST_CODE:
                if (!Scorp.getInstance().isShuffleInfoTooltipShown(getContext()) && tooltipLayout != null) {
                    tooltipLayout.setVisibility(View.VISIBLE);

                    AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_TOOLTIP_ON_BOOST_AREA_SHOWN, null);
                }

                if (!Scorp.getInstance().isDecideAnonymousMessages(getContext()))
                    openDecideAnonymousMessages();
                break;
        }
    }

    /**
     * Full inbox reload. The four cached update lists are cleared first because the fresh server
     * list replaces the rows they were recorded for, so onResume does not replay them on it.
     */
    private void loadConversations() {
        // Clear cached conversation updates
        Scorp.getInstance().clearUnAddedConversationPackets();
        Scorp.getInstance().clearDeletedConversations();
        Scorp.getInstance().clearBlockedConversations();
        Scorp.getInstance().clearUnBlockedConversations();

        // A null cursor asks for the first page; ThreadsAdapter requests later pages with
        // response.meta.
        new ScorpApi().getConversationInbox(context, null, new ScorpApi.ConversationInboxResponseListener() {
            @Override
            public void onConversationInboxLoaded(ConversationInboxResponse response) {
                if (threadList != null) {
                    // A non-empty list always gets a new adapter, dropping earlier pages; a loaded
                    // ad is reattached because the new adapter starts without one.
                    if (response != null && response.conversationStatuses != null && response.conversationStatuses.size() > 0) {
                        threadAdapter = new ThreadsAdapter(response, getContext());

                        if (nativeAd != null && nativeAd.isAdLoaded())
                            threadAdapter.setNativeAd(nativeAd);

                        threadList.setAdapter(threadAdapter);
                        // Passes the last adapter position, item count minus one, to the inherited
                        // helper; with 10 conversations plus the ad cell, that is 10.
                        disableToolbarScrollIfFits(threadList, threadAdapter.getItemCount() - 1);

                        emptyView.setVisibility(View.GONE);
                    } else {
                        // If any ad is present, show that ad
                        if (nativeAd != null && nativeAd.isAdLoaded()) {
                            // With no conversations but a loaded ad, an adapter over an empty list
                            // still shows the ad cell, so the empty view stays hidden.
                            ConversationInboxResponse fakeConversationInboxResponse = new ConversationInboxResponse();
                            fakeConversationInboxResponse.conversationStatuses = new ArrayList<>();
                            threadAdapter = new ThreadsAdapter(fakeConversationInboxResponse, getContext());
                            threadAdapter.setNativeAd(nativeAd);
                            threadList.setAdapter(threadAdapter);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            // The empty view appears only when there are neither conversations nor
                            // a loaded ad; any earlier adapter stays attached.
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    swipeRefreshLayout.setRefreshing(false);
                    if (newMessageIndicator != null)
                        newMessageIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onConversationInboxFailed() {
                // Only the spinner is cleared; the current list stays as it was.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Writes each cached last packet into its matching row, marks the row seen, then clears the
     * cache. While there is no adapter, the cache is kept for a later call, or until
     * loadConversations clears it.
     */
    private void applyPacketUpdates() {
        // Apply any recorded last packet updates to the conversations
        HashMap<String, Packet> packets = Scorp.getInstance().getUnAddedConversationPacketMap();
        if (threadAdapter != null && packets != null) {
            for (String key : packets.keySet()) {
                threadAdapter.updateLastPacket(key, packets.get(key));
            }
            threadAdapter.notifyDataSetChanged();

            // Clear cache of cached conversation packets
            Scorp.getInstance().clearUnAddedConversationPackets();
        }
    }

    /**
     * Sets blocked_by_you on the first row whose conversation id matches each cached id; ids
     * without a row are ignored, and the cache is cleared once an adapter exists.
     */
    private void applyBlockedUsers() {
        // Mark recorded blocked conversations as blocked
        ArrayList<String> blockedConversations = Scorp.getInstance().getBlockedConversations();
        if (threadAdapter != null && blockedConversations != null) {
            for (String id : blockedConversations) {
                for (int i = 0; i < threadAdapter.getConversations().size(); i++) {
                    if (threadAdapter.getConversations().get(i).conversation.id.equals(id)) {
                        threadAdapter.getConversations().get(i).conversation.user.blocked_by_you = true;
                        break;
                    }
                }
            }
            threadAdapter.notifyDataSetChanged();

            // Clear cache of cached blocked conversations
            Scorp.getInstance().clearBlockedConversations();
        }
    }

    /**
     * Mirror of applyBlockedUsers: clears blocked_by_you on the first matching row per cached id,
     * then clears the unblocked cache.
     */
    private void applyUnblockedUsers() {
        // Mark recorded unblocked conversations as not blocked
        ArrayList<String> unblockedConversations = Scorp.getInstance().getUnBlockedConversations();
        if (threadAdapter != null && unblockedConversations != null) {
            for (String id : unblockedConversations) {
                for (int i = 0; i < threadAdapter.getConversations().size(); i++) {
                    if (threadAdapter.getConversations().get(i).conversation.id.equals(id)) {
                        threadAdapter.getConversations().get(i).conversation.user.blocked_by_you = false;
                        break;
                    }
                }
            }
            threadAdapter.notifyDataSetChanged();

            // Clear cache of cached unblocked conversations
            Scorp.getInstance().clearUnBlockedConversations();
        }
    }

    /**
     * Removes at most one row per cached id, and breaks right after the removal so the loop never
     * reads indexes that have shifted; the adapter is notified once after all removals.
     */
    private void removeDeletedConversations() {
        ArrayList<String> deletedConversations = Scorp.getInstance().getDeletedConversations();

        if (threadAdapter != null && deletedConversations != null) {
            for (String id : deletedConversations) {
                for (int i = 0; i < threadAdapter.getConversations().size(); i++) {
                    if (threadAdapter.getConversations().get(i).conversation.id.equals(id)) {
                        threadAdapter.getConversations().remove(i);
                        break;
                    }
                }
            }

            threadAdapter.notifyDataSetChanged();

            // Clear cache of cached deleted conversations
            Scorp.getInstance().clearDeletedConversations();
        }
    }

    /**
     * Public hook for callers that learn of a new message; tapping the indicator then reloads the
     * inbox.
     */
    public void showNewMessageIndicator() {
        if (newMessageIndicator != null)
            newMessageIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the cached changes in a fixed order (packets, deletions, blocks, unblocks), then
     * re-reads shuffle_hidden, which the close button may have changed in the cached welcome
     * response.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyPacketUpdates();
        removeDeletedConversations();
        applyBlockedUsers();
        applyUnblockedUsers();

        try {
            UserSettings userSettings = Scorp.getInstance().getWelcomeResponse(getContext()).user.settings;

            shuffleContainer.setVisibility(userSettings.shuffle_hidden? View.GONE : View.VISIBLE);
        } catch (Exception e) {}
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messagethreads, null);
        // bindViews runs first because setupToolbar uses the toolbar it finds.
        bindViews(view);
        setupToolbar();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The boost countdown outlives the screen otherwise; a new view starts it again.
        if (boostAreaAdapter != null)
            boostAreaAdapter.cancelTimer();
    }

    /**
     * Empties the menu each time it is prepared, so this tab shows no option items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PREPARE_OPTIONS_MENU", getContext());

        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    /**
     * Scrolls to the top only while this tab is the visible one.
     */
    @Override
    public void onScrollToTop() {
        LogManager.getInstance().logCrash(getLogTag(), "SCROLL_TO_TOP", getContext());

        if (getUserVisibleHint())
            threadList.getLayoutManager().smoothScrollToPosition(threadList, null, 0);
    }

    /**
     * When the tab becomes visible, both invalidate calls make the host prepare its menu again,
     * which runs onPrepareOptionsMenu and clears it; the screen-open event is logged each time.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            getActivity().supportInvalidateOptionsMenu();
            getActivity().invalidateOptionsMenu();

            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_INBOX_SCREEN_OPENED, null);
        }
    }

    @Override
    public String getLogTag() {
        return "MESSAGE_THREADS_FRAGMENT";
    }

    /**
     * Inbox adapter. Position 0 is an ad cell: the native ad when one is set, otherwise a banner
     * (view type 2). Later positions are conversations, so adapter position p shows
     * conversations.get(p - 1). It acts as its own inbox listener to append further pages as rows
     * near the end are bound.
     */
    private static class ThreadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.ConversationInboxResponseListener {

        /**
         * View type 2, used for the banner cell, has no named constant.
         */
        private static int VIEW_TYPE_THREAD = 0;
        private static int VIEW_TYPE_NATIVE_AD = 1;

        /**
         * Latest page response; its meta is the cursor for the next request, and a null meta ends
         * paging.
         */
        private ConversationInboxResponse response;
        /**
         * Visible conversations from every page loaded so far; the fragment's onResume steps edit
         * this list directly.
         */
        private ArrayList<ConversationStatus> conversations;
        /**
         * Ids cached per position by getItemId, so a position reports the same id for the
         * adapter's lifetime.
         */
        private SparseArrayCompat<Long> itemIds;
        /**
         * True while a page request runs, so binds near the end do not start a second one.
         */
        private boolean loadingMore;
        private Context context;
        private NativeAd nativeAd;
        private AdView bannerAd;

        /**
         * Keeps only visible conversations and turns on stable ids, which getItemId supplies.
         */
        ThreadsAdapter(ConversationInboxResponse response, Context context) {
            this.response = response;
            this.conversations = filterVisible(response.conversationStatuses);
            this.itemIds = new SparseArrayCompat<>();
            this.context = context;

            setHasStableIds(true);
        }

        void setNativeAd(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public void onConversationInboxLoaded(ConversationInboxResponse response) {
            // Update the state
            loadingMore = false;
            this.response = response;
            // Append the visible conversations of the next page
            conversations.addAll(filterVisible(this.response.conversationStatuses));
            this.response.conversationStatuses = this.conversations;
            // Finally update the view
            notifyDataSetChanged();
        }

        @Override
        public void onConversationInboxFailed() {
            // Clearing the flag lets the next bind near the end retry.
            loadingMore = false;
        }

        /**
         * Each bind of the banner cell sends a new ad request; the view becomes visible only in
         * onAdLoaded, so a failed load leaves it as the layout set it.
         */
        public void loadBannerAd(final BannerAdViewHolder holder) {
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd(adRequest);
            holder.adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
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
                    bannerAd = holder.adView;
                    holder.adView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is an ad cell: type 1 when a native ad is set, 2 for the banner
            // otherwise; every other position is a thread row.
            if (position == 0 && nativeAd != null) {
                return VIEW_TYPE_NATIVE_AD;
            } else if (position == 0 && nativeAd == null) {
                return 2;
            } else {
                return VIEW_TYPE_THREAD;
            }
        }

        @Override
        public long getItemId(int position) {
            // The first call for a position draws a random id in 0..Integer.MAX_VALUE - 1 and
            // caches it; later calls return that cached id, so position 3 keeps its first id even
            // after the list changes.
            if (itemIds.get(position) == null) {
                itemIds.put(position, (long) Utils.getInstance().randomInRange(0, Integer.MAX_VALUE - 1));
                return itemIds.get(position);
            } else
                return itemIds.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Type 0 gives a conversation row, 1 the native ad, and anything else (2) the banner.
            if (viewType == VIEW_TYPE_THREAD) {
                View v = inflater.inflate(R.layout.item_message_threads, parent, false);
                return new ThreadViewHolder(v);
            } else if (viewType == VIEW_TYPE_NATIVE_AD) {
                View v = inflater.inflate(R.layout.item_message_threads_native_ad, parent, false);
                return new NativeAdViewHolder(v);
            } else {
                View v = inflater.inflate(R.layout.item_message_threads_banner_ad, parent, false);
                return new BannerAdViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class; thread rows also check whether the next page should
            // be requested.
            if (holder instanceof ThreadViewHolder) {
                bindThread((ThreadViewHolder) holder, toDataIndex(position));
                loadMoreIfNeeded(toDataIndex(position));
            } else if (holder instanceof NativeAdViewHolder) {
                bindNativeAd((NativeAdViewHolder) holder);
            } else if (holder instanceof BannerAdViewHolder) {
                loadBannerAd((BannerAdViewHolder) holder);
            }
        }

        private int toDataIndex(int itemIndex) {
            // Shift by one when position zero holds an ad cell.
            if (getItemViewType(0) == VIEW_TYPE_NATIVE_AD || getItemViewType(0) == 2)
                return itemIndex - 1;
            else
                return itemIndex;
        }

        /**
         * Requires nativeAd to be set, which getItemViewType guarantees for this cell type. It
         * fills the icon, title, choices badge and call-to-action, then registers the clickable
         * views.
         */
        private void bindNativeAd(NativeAdViewHolder holder) {
            // Download and setup the image icon.
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), holder.adIcon);

            // Setup the advertisers title.
            holder.adTitle.setText(nativeAd.getAdTitle());

            // Reinitializing so that no duplicate ads icon shown on scrolling
            holder.choicesContainer.removeAllViews();
            AdChoicesView adChoicesView = new AdChoicesView(holder.itemView.getContext(), nativeAd, true);
            holder.choicesContainer.addView(adChoicesView);

            // Setup the button text.
            holder.ctaButton.setText(nativeAd.getAdCallToAction());

            ArrayList<View> viewList = new ArrayList<>();
            viewList.add(holder.adTitle);
            viewList.add(holder.ctaButton);
            viewList.add(holder.adIcon);

            // When the welcome settings give native_ads_background_click the value 1, the whole
            // container is clickable too; a missing setting leaves only the title, button and icon
            // clickable.
            try {
                if (Scorp.getInstance().getWelcomeResponse(context).settings.extra_options.ads.native_ads_background_click == 1)
                    viewList.add(holder.containerView);
            } catch (Exception ignored) {
            }

            // Register the container and the clickable views with the ad.
            nativeAd.registerViewForInteraction(holder.containerView, viewList);
        }

        /**
         * position is a conversations index already shifted by toDataIndex. Every style is set on
         * every bind because holders are reused; otherwise a recycled row could keep a previous
         * row's bold text, color or blocked overlay.
         */
        private void bindThread(ThreadViewHolder holder, final int position) {
            final ConversationStatus status = conversations.get(position);

            // Clear styling which shows conversation as blocked
            holder.avatarContainer.setForeground(null);
            holder.usernameText.setTextColor(context.getResources().getColor(R.color.black));

            holder.usernameText.setText(status.conversation.user.user.username);

            // Only packet types accepted by Packet.isValidPacketType are rendered; others show a
            // fixed unavailable text. Among valid types, any type not listed reads textMessage.
            if (Packet.isValidPacketType(status.lastPacket.type)) {
                switch (status.lastPacket.type) {
                    case "system_message":
                        holder.messageText.setText(status.lastPacket.systemMessage.text);
                        break;

                    case "picture_message":
                        holder.messageText.setText(status.lastPacket.pictureMessage.text);
                        break;

                    case "snap_picture_message":
                        holder.messageText.setText(status.lastPacket.snapPictureMessage.text);
                        break;

                    case "snap_video_message":
                        holder.messageText.setText(status.lastPacket.snapVideoMessage.text);
                        break;

                    default:
                        holder.messageText.setText(status.lastPacket.textMessage.text);
                        break;
                }
            } else {
                holder.messageText.setText(context.getString(R.string.conversation_inbox_unavailable_message));
            }

            holder.timeText.setText(Utils.getInstance().formatElapsedTime(status.lastPacket.elapsedTime, context));

            // The anonymous icon and its card show only for self_anonymous conversations and
            // always share one visibility.
            holder.anonIcon.setVisibility(status.conversation.type.equals("self_anonymous") ? View.VISIBLE : View.GONE);
            holder.anonIconCard.setVisibility(holder.anonIcon.getVisibility());

            // Set bolded styling if there is a new unread message
            if (!status.conversation.user.blocked_by_you) {
                // Unread rows are bold, and unread snap picture or video rows also color the name
                // and message red_orange; blocked rows skip this and use grey regular text.
                if (!status.lastPacketSeen) {
                    if (status.lastPacket.type.equals("snap_picture_message") || status.lastPacket.type.equals("snap_video_message")) {
                        holder.usernameText.setTextColor(context.getResources().getColor(R.color.red_orange));
                        holder.usernameText.setTypeface(Typeface.DEFAULT_BOLD);
                        holder.messageText.setTextColor(context.getResources().getColor(R.color.red_orange));
                        holder.messageText.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        holder.usernameText.setTextColor(context.getResources().getColor(R.color.black));
                        holder.usernameText.setTypeface(Typeface.DEFAULT_BOLD);
                        holder.messageText.setTextColor(context.getResources().getColor(R.color.black));
                        holder.messageText.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    holder.timeText.setTextColor(context.getResources().getColor(R.color.black));
                    holder.timeText.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    holder.usernameText.setTextColor(context.getResources().getColor(R.color.black));
                    holder.usernameText.setTypeface(Typeface.DEFAULT);

                    holder.messageText.setTextColor(context.getResources().getColor(R.color.grey_dark));
                    holder.messageText.setTypeface(Typeface.DEFAULT);

                    holder.timeText.setTextColor(context.getResources().getColor(R.color.grey_dark));
                    holder.timeText.setTypeface(Typeface.DEFAULT);
                }
            } else {
                // Add styling to style in the conversation as blocked
                holder.avatarContainer.setForeground(new ColorDrawable(ContextCompat.getColor(context, R.color.transparent_white)));
                // The blocked label is appended to the username set just above; the text is reset
                // at the start of each bind, so it is not appended twice.
                holder.usernameText.setText(holder.usernameText.getText() + " " + context.getString(R.string.conversation_inbox_blocked));
                holder.usernameText.setTextColor(context.getResources().getColor(R.color.grey_dark));
                holder.usernameText.setTypeface(Typeface.DEFAULT);

                holder.messageText.setTextColor(context.getResources().getColor(R.color.grey_dark));
                holder.messageText.setTypeface(Typeface.DEFAULT);

                holder.timeText.setTextColor(context.getResources().getColor(R.color.grey_dark));
                holder.timeText.setTypeface(Typeface.DEFAULT);
            }

            // Loads the avatar with Picasso, using profile_dummy when the URL is null or the load
            // fails.
            if (status.conversation.user.small_picture != null)
                com.squareup.picasso.Picasso.with(context).load(status.conversation.user.small_picture).error(R.drawable.profile_dummy).into(holder.avatarView);
            else
                com.squareup.picasso.Picasso.with(context).load(R.drawable.profile_dummy).into(holder.avatarView);

            // Opens the conversation by id; private conversations are logged as real ones, and
            // every other type as anonymous.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MessageDetailActivity.class);
                    intent.putExtra("conversationId", status.conversation.id);
                    intent.putExtra("userName", status.conversation.user.user.username);
                    intent.putExtra("photo", status.conversation.user.small_picture);
                    context.startActivity(intent);

                    AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE,
                            status.conversation.type.equals("private")? AnalyticsHelper.ANALYTIC_REAL_CONVERSATION_OPENED_FROM_INBOX : AnalyticsHelper.ANALYTIC_ANONYMOUS_CONVERSATION_OPENED_FROM_INBOX,
                            null);

                    // Decrease the unread badge if necessary
                    if (!status.lastPacketSeen && context instanceof MainActivity) {
                        // For an unread row hosted in MainActivity, the badge is decremented: a
                        // stored 3 becomes 2, which is saved and shown, while a stored 0 becomes
                        // -1, which is not saved.
                        int badgeCount = Scorp.getInstance().getConversationBadgeCount(context);
                        badgeCount -= 1;
                        if (badgeCount != -1) {
                            Scorp.getInstance().setConversationBadgeCount(context, badgeCount);
                            ((MainActivity) context).updateConversationBadge();
                        }
                    }
                }
            });
        }

        /**
         * Replaces the last packet of the first row with this id and marks it seen; a null packet
         * or unknown id changes nothing, and the caller notifies the adapter.
         */
        public void updateLastPacket(String conversationId, Packet packet) {
            if (conversations != null) {
                for (ConversationStatus s : conversations) {
                    if (s.conversation.id.equals(conversationId) && packet != null) {
                        s.lastPacket = packet;
                        s.lastPacketSeen = true;
                        break;
                    }
                }
            }
        }

        /**
         * Returns the live list, which the fragment's removal and block steps edit in place before
         * notifying.
         */
        public ArrayList<ConversationStatus> getConversations() {
            return conversations;
        }

        @Override
        public int getItemCount() {
            // Position zero always holds an ad cell (see getItemViewType), so it is always counted
            if (getItemViewType(0) == VIEW_TYPE_NATIVE_AD) {
                // With a native ad, the count is the conversations plus the ad cell, so 12
                // conversations give 13.
                return conversations.size() + (nativeAd != null ? 1 : 0);
            } else if (getItemViewType(0) == 2) {
                // In the banner case, the count is also the conversations plus one cell.
                return conversations.size() + 1;
            } else {
                return conversations.size();
            }

        }

        /**
         * Requests the next page when fewer than 8 items remain after the given position
         * and no request is already running.
         *
         * @param position the index to compare to
         */
        private void loadMoreIfNeeded(int position) {
            if (loadingMore)
                return;

            // position is a conversations index, while getItemCount includes the ad cell. Example:
            // 20 conversations give 21 items; binding adapter position 15 passes 14, and 21 - 14 =
            // 7 < 8 starts a request.
            if (getItemCount() - position < 8)
                requestMore();
        }

        private void requestMore() {
            // A null cursor means the last page has been reached, and no request is made.
            if (response.meta == null)
                return;

            loadingMore = true;
            // The adapter is its own listener, so the page arrives in onConversationInboxLoaded.
            new ScorpApi().getConversationInbox(context, response.meta, this);
        }

        /**
         * Views of one conversation row; the avatar container takes the blocked overlay as its
         * foreground.
         */
        static class ThreadViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout rootView;
            ImageView avatarView;
            FrameLayout avatarContainer;
            TextView usernameText;
            TextView messageText;
            TextView timeText;
            ImageView anonIcon;
            CardView anonIconCard;

            ThreadViewHolder(View itemView) {
                super(itemView);
                rootView = (LinearLayout) itemView.findViewById(R.id.rootView);
                avatarView = (ImageView) itemView.findViewById(R.id.profileImageView);
                avatarContainer = (FrameLayout) itemView.findViewById(R.id.profileImageViewContainer);
                usernameText = (TextView) itemView.findViewById(R.id.usernameTextView);
                messageText = (TextView) itemView.findViewById(R.id.messageTextView);
                timeText = (TextView) itemView.findViewById(R.id.timeTextView);
                anonIcon = (ImageView) itemView.findViewById(R.id.anonImageView);
                anonIconCard = (CardView) itemView.findViewById(R.id.anonImageViewCard);
            }
        }

        /**
         * Views of the native ad cell; containerView is registered with the ad and may itself be
         * clickable.
         */
        static class NativeAdViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout containerView;
            CircleImageView adIcon;
            public TextView adTitle;
            public Button ctaButton;
            LinearLayout choicesContainer;
            TextView choicesText;

            NativeAdViewHolder(View itemView) {
                super(itemView);
                containerView = (RelativeLayout) itemView.findViewById(R.id.containerView);
                adIcon = (CircleImageView) itemView.findViewById(R.id.imgAdvertiserIcon);
                adTitle = (TextView) itemView.findViewById(R.id.txtAdTitle);
                ctaButton = (Button) itemView.findViewById(R.id.btnCallToAction);
                choicesContainer = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
                choicesText = (TextView) itemView.findViewById(R.id.txtAdChoices);
            }
        }

        /**
         * Holds the banner view that loadBannerAd fills.
         */
        static class BannerAdViewHolder extends RecyclerView.ViewHolder {
            AdView adView;

            public BannerAdViewHolder(View itemView) {
                super(itemView);
                this.adView = (AdView) itemView.findViewById(R.id.adView_banner);
            }
        }

        /**
         * Filter visible elements from collection.
         *
         * @param conversations collection of conversation
         * @return a visible collection of conversation
         */
        static ArrayList<ConversationStatus> filterVisible(ArrayList<ConversationStatus> conversations) {
            // A new list is always returned, empty for a null input. It drops conversations whose
            // type Conversation.isValidConversationType rejects, and those without a last packet,
            // which bindThread reads without a null check.
            ArrayList<ConversationStatus> filteredConversations = new ArrayList<>();
            if (conversations != null) {
                for (ConversationStatus conversation : conversations) {
                    // Get only valid conversations
                    if (!Conversation.isValidConversationType(conversation.conversation.type)) {
                        continue;
                    }
                    // Get only conversations with a last packet
                    if (conversation.lastPacket != null) {
                        filteredConversations.add(conversation);
                    }
                }
            }
            return filteredConversations;
        }
    }
}
