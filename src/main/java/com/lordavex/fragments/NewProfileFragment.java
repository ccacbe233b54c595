/*
 * Shows one user's profile: a collapsible header above a two-tab pager (the user's posts and the
 * user's likes), with pull-to-refresh and block, unblock and report actions. Loading runs through
 * loadProfile, which asks ScorpApi for the profile and gets the result back in onProfileLoaded;
 * that callback binds the header and, unless either side has blocked the other, builds the two
 * feed fragments and the pager on first load. The loaded profile field is shared by the follow,
 * receiver and block handlers, so they rely on at least one successful load having happened.
 */
package com.lordavex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.lordavex.R;
import com.lordavex.ScrollToTopFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.conversation.MessagingPermission;
import com.lordavex.ui.ScrollPagerAdapter;
import com.lordavex.ui.ScrollablePageFragment;
import com.lordavex.utils.InterstitialAdManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.views.NewProfileHeaderVIew;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.noties.scrollable.CanScrollVerticallyDelegate;
import ru.noties.scrollable.OnFlingOverListener;
import ru.noties.scrollable.OnScrollChangedListener;
import ru.noties.scrollable.ScrollableLayout;

public class NewProfileFragment extends ScrollToTopFragment implements ScorpApi.ProfileListener, NewProfileHeaderVIew.ProfileActionListener {

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by the caller before the first load; setupViewPager hands it once, as redirectUrl, to
     * the fragment of the initial tab.
     */
    public String tabFilter;
    /**
     * Keeps tabFilter from being applied again when setupViewPager runs after a later load.
     */
    private boolean tabFilterApplied = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int userId;
    /**
     * 0 shows posts and 1 shows likes; stays 0 when the fragment comes from newInstance.
     */
    private int initialTab;
    /**
     * Tells onCreateView to load the profile at once; without it, nothing loads until showTab is
     * called.
     */
    private boolean hasArguments;
    private View progressView;
    private NewProfileHeaderVIew headerProfile;
    /**
     * Public flags set by the caller; on each load onProfileLoaded copies isFollowing, isMuted and
     * isVerified into the header's tooltipPending, cameFromMessages and isAnonymousViewer fields.
     */
    public boolean isFollowing = false;
    public boolean isMuted = false;
    public boolean isVerified = false;
    /**
     * Null until the first onProfileLoaded; initFragments, registerReceivers and the block
     * handlers all dereference it.
     */
    private Profile profile;
    private FeedSectionScrollableFragment likesFragment;
    private FeedSectionScrollableFragment postsFragment;
    private ScrollPagerAdapter pagerAdapter;
    private ScrollableLayout scrollableLayout;

    private View rootView;
    private BroadcastReceiver actionReceiver;
    View headerView;

    /**
     * Sets the fields directly, not through an arguments Bundle, and leaves initialTab at 0.
     */
    public static NewProfileFragment newInstance(int userId) {
        NewProfileFragment profileFragment = new NewProfileFragment();
        profileFragment.userId = userId;
        profileFragment.hasArguments = true;
        return profileFragment;
    }

    public static NewProfileFragment newInstanceWithTab(int userId, int tab) {
        NewProfileFragment profileFragment = new NewProfileFragment();
        profileFragment.userId = userId;
        profileFragment.hasArguments = true;
        profileFragment.initialTab = tab;
        return profileFragment;
    }

    /**
     * Lookups only; the tabs are made the drag handle of the scrollable layout, so dragging them
     * moves the header.
     */
    private void bindViews(View rootView) {
        headerProfile = (NewProfileHeaderVIew) rootView.findViewById(R.id.headerProfile);
        headerProfile.tooltipContainer = (ViewGroup) rootView.findViewById(R.id.lytRoot);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.fragmentContainer);
        progressView = rootView.findViewById(R.id.progress);
        headerView = rootView.findViewById(R.id.header);
        scrollableLayout = (ScrollableLayout) rootView.findViewById(R.id.scrollable_layout);
        scrollableLayout.setDraggableView(tabLayout);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
    }

    /**
     * The first call creates both feed fragments for profile.user.id; later calls only refresh the
     * posts tab title, for example a post_count of 12 gives "12 " followed by the profile_post
     * string.
     */
    private void initFragments() {
        if (postsFragment == null) {
            postsFragment = FeedSectionScrollableFragment.newInstance("User PROFILE",
                    13, profile.user.id,
                    profile, profile.post_count + " " + getActivity().getString(R.string.profile_post));
            likesFragment = FeedSectionScrollableFragment.newInstance("User PROFILE",
                    14, profile.user.id,
                    profile, getActivity().getString(R.string.profile_like));
        } else {
            postsFragment.setTitle(profile.post_count + " " + getActivity().getString(R.string.profile_post));
        }
    }

    /**
     * Everything runs only while pagerAdapter is null, so reloads that follow the first successful
     * one leave the pager, listeners and tab selection as they are.
     */
    private void setupViewPager() {
        LogManager.getInstance().logCrash(getLogTag(), "INIT_SCROLLABLE", getContext());
        if (pagerAdapter == null) {
            pagerAdapter = new ScrollPagerAdapter(getChildFragmentManager(), getResources(), getFragments());
            viewPager.setAdapter(pagerAdapter);
            // With two pages, a limit of 3 keeps both fragments alive while the user switches
            // tabs.
            viewPager.setOffscreenPageLimit(3);
            tabLayout.setupWithViewPager(viewPager);
            // The filter goes to the fragment that matches initialTab; any value other than 0 or 1
            // drops it but still marks it applied.
            if (tabFilter != null && !tabFilterApplied) {
                switch (initialTab) {
                    case 0:
                        postsFragment.redirectUrl = tabFilter;
                        break;
                    case 1:
                        likesFragment.redirectUrl = tabFilter;
                        break;
                }
                tabFilterApplied = true;
            }

            if (initialTab == 1) {
                tabLayout.getTabAt(1).select();
            }
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Scorp.getInstance().muteNativeAdVideo(getContext());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // ScrollableLayout asks whether the page now shown can still scroll in direction i, so
            // the header only collapses or expands when the inner list is at its edge.
            scrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
                @Override
                public boolean canScrollVertically(int i) {
                    LogManager.getInstance().logDebug("CANSCROLL", String.valueOf(pagerAdapter.canScrollPage(viewPager.getCurrentItem(), i)));
                    return pagerAdapter.canScrollPage(viewPager.getCurrentItem(), i);
                }
            });

            // Passes the rest of a fling on to the page now visible, so its list keeps the
            // momentum.
            scrollableLayout.setOnFlingOverListener(new OnFlingOverListener() {
                @Override
                public void onFlingOver(int i, long l) {
                    pagerAdapter.getPage(viewPager.getCurrentItem()).onFlingOver(i, l);
                }
            });

            scrollableLayout.setOnScrollChangedListener(new OnScrollChangedListener() {
                @Override
                public void onScrollChanged(int y, int oldY, int maxY) {
                    float tabsTranslationY;
                    // Once the header is fully collapsed, the tabs are moved down by the
                    // overscroll so they stay pinned. Example: maxY 500 and y 620 give a
                    // translation of 120, while y 400 gives 0.
                    if (y < maxY) {
                        tabsTranslationY = 0;
                    } else {
                        tabsTranslationY = y - maxY;
                    }
                    tabLayout.setTranslationY(tabsTranslationY);
                    // Moves the header at half the scroll speed; with integer division, y 301
                    // gives 150.
                    headerView.setTranslationY(y / 2);
                }
            });
        }
    }

    /**
     * The order sets the tab positions: posts at 0 and likes at 1, which matches initialTab and
     * the switch in setupViewPager.
     */
    private List<ScrollablePageFragment> getFragments() {
        LogManager.getInstance().logCrash(getLogTag(), "GET_FRAGMENTS", getContext());
        List<ScrollablePageFragment> fragmentsList = new ArrayList<>();
        fragmentsList.add(postsFragment);
        fragmentsList.add(likesFragment);
        return fragmentsList;
    }

    /**
     * Needs the view to exist already, because loadProfile changes the visibility of the bound
     * views.
     */
    public void showTab(int userId) {
        LogManager.getInstance().logCrash(getLogTag(), "SHOW_FRAGMENT", getContext());
        this.userId = userId;
        loadProfile(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        rootView = inflater.inflate(R.layout.fragment_new_profile, null);
        bindViews(rootView);
        setupListeners();
        if (hasArguments) {
            loadProfile(true);
        }
        // Shown each time the view is created, not only once per fragment.
        InterstitialAdManager.getInstance(getContext()).showInterstitialAd(getContext(), null, null);
        return rootView;
    }

    private void setupListeners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFragment();
            }
        });

        // After the header toggles follow, the header profile's followed value is copied onto each
        // post owned by this profile's user in both feeds, so the follow buttons inside the lists
        // agree. The likes feed is only updated when the posts feed's adapter and posts are
        // present too.
        headerProfile.setLikeListener(new NewProfileHeaderVIew.LikeListener() {
            @Override
            public void onFollowToggled() {
                if (postsFragment != null && postsFragment.adapter != null && postsFragment.adapter.posts != null) {
                    if (likesFragment != null && likesFragment.adapter != null && likesFragment.adapter.posts != null) {
                        for (Post post : likesFragment.adapter.posts) {
                            if (post.owner != null && post.owner.user != null) {
                                if (post.owner.user.id == profile.user.id)
                                    post.owner.followed = headerProfile.profile.followed;
                            }
                        }
                        likesFragment.adapter.notifyDataSetChanged();
                    }
                    if (postsFragment != null && postsFragment.adapter != null && postsFragment.adapter.posts != null) {
                        for (Post post : postsFragment.adapter.posts) {
                            if (post.owner != null && post.owner.user != null) {
                                if (post.owner.user.id == profile.user.id) {
                                    post.owner.followed = headerProfile.profile.followed;
                                }
                            }
                        }
                        postsFragment.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Reloads the header with no spinner, then refreshes only the selected tab's feed and stops
     * the pull-to-refresh spinner when that feed finishes.
     */
    private void refreshFragment() {
        LogManager.getInstance().logCrash(getLogTag(), "REFRESH_FRAGMENT", getContext());
        try {

            loadProfile(false);

            FeedSectionScrollableFragment fragment;
            // Before the first successful load pagerAdapter is null; the exception is caught below
            // and only the profile reload runs.
            fragment = (FeedSectionScrollableFragment) pagerAdapter.getPage(tabLayout.getSelectedTabPosition());

            fragment.refreshFeedWithListener(new FeedSectionScrollableFragment.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle b = new Bundle();
        b.putString("test", "abc");

        // A flag shared app-wide through the Scorp singleton; it is cleared after one refresh so
        // each request refreshes just once.
        if (Scorp.getInstance().shouldUpdateProfile) {
            refreshFragment();
            Scorp.getInstance().shouldUpdateProfile = false;
        }

    }

    /**
     * A receiver is only built when the profile is not the signed-in user's own. A
     * like_state_changed broadcast for this user clicks the header's follow button.
     */
    private void registerReceivers() {
        LogManager.getInstance().logCrash(getLogTag(), "REGISTER_RECEIVERS", getContext());
        if (profile.user.id != (Scorp.getInstance().getProfile(getContext())).user.id) {
            actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogManager.getInstance().logCrash(getLogTag(), "REGISTER_RECEIVERS/ON_RECEIVE", getContext());
                    // Reads the user_id extra; a broadcast with no extras would throw here.
                    final int android = intent.getExtras().getInt("user_id");
                    if (profile != null && profile.user != null) {
                        if (android == profile.user.id) {
                            headerProfile.followButton.performClick();
                        }
                    }
                }
            };
        }
        try {
            getActivity().registerReceiver(actionReceiver, new IntentFilter("like_state_changed"), Scorp.BROADCAST_PERMISSION, null);
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver lives until the fragment is destroyed, not just paused.
        unregisterReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * unregisterReceiver throws if this receiver is not registered, for example on the first load;
     * the catch lets the unregister-then-register pair in onProfileLoaded run on every load.
     */
    private void unregisterReceivers() {
        LogManager.getInstance().logCrash(getLogTag(), "UNREGISTER_RECEIVERS", getContext());
        try {
            getActivity().unregisterReceiver(actionReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onScrollToTop() {
        LogManager.getInstance().logCrash(getLogTag(), "SCROLL_TO_TOP", getContext());
        // Scrolling the outer layout to the top fully expands the header.
        scrollableLayout.scrollTo(0, 0);
    }

    /**
     * When showProgress is true, the content is hidden behind the progress view until
     * onProfileLoaded shows it again; a refresh passes false so the current content stays on
     * screen.
     */
    private void loadProfile(boolean showProgress) {
        LogManager.getInstance().logCrash(getLogTag(), "GET_PROFILE", getContext());
        if (showProgress) {
            progressView.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            headerProfile.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        }
        ScorpApi scorpApi = new ScorpApi();
        scorpApi.getProfile(getContext(), userId, this);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        LogManager.getInstance().logCrash(getLogTag(), "PROFILE_SUCCESS", getContext());

        // These header flags have to be set before bind so the binding can see them.
        headerProfile.tooltipPending = isFollowing;
        headerProfile.isAnonymousViewer = isVerified;
        headerProfile.cameFromMessages = isMuted;

        swipeRefreshLayout.setRefreshing(false);
        progressView.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        headerProfile.setVisibility(View.VISIBLE);
        headerProfile.bind(profile);
        headerProfile.actionListener = this;
        viewPager.setVisibility(View.VISIBLE);
        // Stored before the branches below, which read it through initFragments, setupViewPager
        // and registerReceivers.
        this.profile = profile;
        // If either side has blocked the other, only the header stays visible. The feeds are not
        // built, so a profile that is blocked when it first loads has no pager.
        if (profile.blocked_by_user || profile.blocked_by_you) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        } else {
            // Unregistering first means repeated loads do not stack duplicate receivers.
            unregisterReceivers();
            registerReceivers();
            initFragments();
            setupViewPager();
            // When this is the signed-in user's own profile, the fresh copy replaces the one
            // cached in Scorp.
            if (profile.user.id == (Scorp.getInstance().getProfile(context)).user.id) {
                Scorp.getInstance().saveProfile(profile, context);
            }
        }
    }


    @Override
    public void onBlockAndReport() {
        // The application context is taken before the request, so the callback does not depend on
        // the fragment's activity.
        final Context appContext = getActivity().getApplicationContext();
        ScorpApi scorpApi = new ScorpApi();
        scorpApi.reportUser(getActivity(), new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                // Reloads with the spinner whatever the outcome, so the header shows the new block
                // state.
                loadProfile(true);
                MessagingPermission messagingPermission = null;
                try {
                    Gson gson = new Gson();
                    JSONObject rootObject = new JSONObject(response);
                    JSONObject messagingPermissionObject = rootObject.getJSONObject("messaging_permission");
                    messagingPermission = gson.fromJson(messagingPermissionObject.toString(), MessagingPermission.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    messagingPermission = new MessagingPermission();
                    messagingPermission.allowed = false;
                    messagingPermission.reason = "You've blocked this user.";
                }
                // Tells other screens that this user is now blocked and gives them the messaging
                // permission to use.
                Intent reportIntent = new Intent("update_block_status");
                reportIntent.putExtra("blocked", true);
                reportIntent.putExtra("userId", profile.user.id);
                reportIntent.putExtra("messagingPermission", messagingPermission);
                appContext.sendBroadcast(reportIntent);
            }

            @Override
            public void GenericResponseFailed() {
                loadProfile(true);
            }
        }, profile.user.id);
    }

    @Override
    public void onBlock() {
        LogManager.getInstance().logCrash(getLogTag(), "BLOCK_USER", getContext());
        final Context appContext = getActivity().getApplicationContext();

        ScorpApi scorpApi = new ScorpApi();
        scorpApi.blockUser(getActivity(), new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                LogManager.getInstance().logCrash(getLogTag(), "BLOCK_USER/GENERIC_RESPONSE_SUCCESS", getContext());
                loadProfile(true);
                MessagingPermission messagingPermission = null;
                try {
                    Gson gson = new Gson();
                    JSONObject rootObject = new JSONObject(response);
                    JSONObject messagingPermissionObject = rootObject.getJSONObject("messaging_permission");
                    messagingPermission = gson.fromJson(messagingPermissionObject.toString(), MessagingPermission.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    messagingPermission = new MessagingPermission();
                    messagingPermission.allowed = false;
                    messagingPermission.reason = "You've blocked this user.";
                }
                Intent reportIntent = new Intent("update_block_status");
                reportIntent.putExtra("blocked", true);
                reportIntent.putExtra("userId", profile.user.id);
                reportIntent.putExtra("messagingPermission", messagingPermission);
                appContext.sendBroadcast(reportIntent);
            }

            @Override
            public void GenericResponseFailed() {
                LogManager.getInstance().logCrash(getLogTag(), "BLOCK_USER/GENERIC_RESPONSE_FAILED", getContext());
                loadProfile(true);
            }
        }, null, profile.user.id);
    }

    @Override
    public void onUnblock() {
        LogManager.getInstance().logCrash(getLogTag(), "UN_BLOCK_USER", getContext());
        final Context appContext = getActivity().getApplicationContext();

        ScorpApi scorpApi = new ScorpApi();
        scorpApi.unblockUser(getActivity(), new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                LogManager.getInstance().logCrash(getLogTag(), "UN_BLOCK_USER/GENERIC_RESPONSE_SUCCESS", getContext());
                loadProfile(true);
                MessagingPermission messagingPermission = null;
                try {
                    Gson gson = new Gson();
                    JSONObject rootObject = new JSONObject(response);
                    JSONObject messagingPermissionObject = rootObject.getJSONObject("messaging_permission");
                    messagingPermission = gson.fromJson(messagingPermissionObject.toString(), MessagingPermission.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    messagingPermission = new MessagingPermission();
                    messagingPermission.allowed = true;
                }

                Intent reportIntent = new Intent("update_block_status");
                reportIntent.putExtra("blocked", false);
                reportIntent.putExtra("userId", profile.user.id);
                reportIntent.putExtra("messagingPermission", messagingPermission);
                appContext.sendBroadcast(reportIntent);
            }

            @Override
            public void GenericResponseFailed() {
                LogManager.getInstance().logCrash(getLogTag(), "UN_BLOCK_USER/GENERIC_RESPONSE_FAILED", getContext());
                loadProfile(true);
            }
        }, null, profile.user.id);
    }


    @Override
    public String getLogTag() {
        return "NEW_PROFILE_FRAGMENT";
    }
}
