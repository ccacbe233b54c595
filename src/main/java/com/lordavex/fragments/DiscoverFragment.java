/*
 * Shows a list of popular topics fetched through ScorpApi and keeps it current while the fragment
 * is resumed. Each onResume starts a load and registers a receiver for "topic_db_changed"
 * broadcasts, and onPause unregisters it. The fetch is asynchronous: DiscoverSuccess builds a new
 * DiscoverAdapter and layout manager, hides both loading indicators and passes the toolbar to the
 * inherited scroll helper. Scrolling the list sends HIDE_BOTTOM or SHOW_BOTTOM broadcasts. Menu
 * items open the search screen through MainActivity.
 */
package com.lordavex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lordavex.R;
import com.lordavex.ScrollToTopFragment;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.DiscoverAdapter;
import com.lordavex.listeners.ScrollListener;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SearchTopicResponse;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Scorp;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends ScrollToTopFragment implements ScorpApi.DiscoverListener {


    /**
     * A new receiver is created on every onResume; the field holds the one onPause must
     * unregister.
     */
    private BroadcastReceiver dbReceiver;
    private RecyclerView discoverList;
    private DiscoverAdapter topicsAdapter;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progressBar;
    private SearchFragment searchFragment;

    private AppBarLayout appBar;
    private Toolbar discoverToolbar;

    /**
     * Stays 0 until the Runnable posted in initToolbar runs after layout.
     */
    private int appBarHeight;


    /**
     * Must run before initToolbar and any loadTopics call, because both read the fields assigned
     * here.
     */
    private void bindViews(View view) {
        appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        discoverToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        discoverList = (RecyclerView) view.findViewById(R.id.lstDiscover);
        swipeLayout=(SwipeRefreshLayout)view.findViewById(R.id.swipeLayout);
        discoverList.setOnScrollListener(new HideListener());
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false hides the progress bar so only the swipe spinner shows;
                // DiscoverSuccess stops that spinner.
                loadTopics(false);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    /**
     * Turns ScrollListener's hide and show callbacks into HIDE_BOTTOM and SHOW_BOTTOM broadcasts
     * sent without a permission, for receivers elsewhere in the app.
     */
    public class HideListener extends ScrollListener {

        @Override
        public void onHide() {
            LogManager.getInstance().logCrash(getLogTag(), "HIDE_LISTENER/ON_HIDE", getContext());
            Intent intent = new Intent("HIDE_BOTTOM");
            getContext().sendBroadcast(intent);
        }

        @Override
        public void onShow() {
            LogManager.getInstance().logCrash(getLogTag(), "HIDE_LISTENER/ON_SHOW", getContext());
            Intent intent = new Intent("SHOW_BOTTOM");
            getContext().sendBroadcast(intent);
        }
    }

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        // With a null parent, the layout_* attributes on the layout's root view are not applied.
        View view = inflater.inflate(R.layout.fragment_discover, null);
        bindViews(view);
        initToolbar();
        return view;
    }

    /**
     * firstLoad true shows the progress bar and false hides it. Either way the adapter is
     * detached, so the list is empty until DiscoverSuccess sets a new one. The request reports
     * back through this fragment's DiscoverListener methods.
     */
    private void loadTopics(boolean firstLoad) {
        LogManager.getInstance().logCrash(getLogTag(), "GET_TOPICS", getContext());

        if (firstLoad) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        discoverList.setAdapter(null);
        new ScorpApi().getPopularTopicsDefault(getContext(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume means each return to this screen fetches the topics again.
        loadTopics(true);
        registerDbReceiver();
    }

    private void registerDbReceiver() {
        LogManager.getInstance().logCrash(getLogTag(), "REGISTER_DB_RECEIVER", getContext());

        try {
            dbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogManager.getInstance().logCrash(getLogTag(), "REGISTER_DB_RECEIVER/ON_RECEIVER", getContext());

                    if (topicsAdapter != null) {
                        topicsAdapter.notifyDataSetChanged();
                    }
                }
            };
            // Only senders holding Scorp.BROADCAST_PERMISSION can reach this receiver, and it only
            // redraws the current adapter.
            getContext().registerReceiver(dbReceiver, new IntentFilter("topic_db_changed"), Scorp.BROADCAST_PERMISSION, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onScrollToTop() {
        LogManager.getInstance().logCrash(getLogTag(), "SCROLL_TO_TOP", getContext());
        // The scroll runs only while this fragment is marked as the page visible to the user.
        if (getUserVisibleHint()) {
            discoverList.getLayoutManager().smoothScrollToPosition(discoverList,null, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDbReceiver();
    }

    private void unregisterDbReceiver() {
        LogManager.getInstance().logCrash(getLogTag(), "UNREGISTER_DB_RECEIVER", getContext());

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch absorbs.
            getActivity().unregisterReceiver(dbReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void DiscoverFailed() {
    }

    @Override
    public void DiscoverSuccess(SearchTopicResponse discoverResponse) {
        LogManager.getInstance().logCrash(getLogTag(), "DISCOVER_SUCCESS", getContext());
        swipeLayout.setRefreshing(false);
        List topics=new ArrayList<>();
        // This branch keeps only the first two topics, so the response must then hold at least
        // two.
        if(TestConfigurations.isToolBarScrollTest()){
            for(int i=0;i<2;i++){
                topics.add(discoverResponse.topics.get(i));
            }
            discoverResponse.topics=topics;
        }

        // The adapter is rebuilt on every success; the db receiver redraws whichever instance is
        // current.
        topicsAdapter = new DiscoverAdapter(discoverResponse.topics, getContext(), discoverResponse);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        discoverList.setLayoutManager(linearLayoutManager);
        discoverList.setAdapter(topicsAdapter);
        progressBar.setVisibility(View.GONE);
        // The inherited toolbar field is set before the inherited helper is called. The helper
        // receives the last item index, for example 4 when the adapter holds 5 items.
        toolbar=discoverToolbar;
        disableToolbarScrollIfFits(discoverList,topicsAdapter.getItemCount()-1);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PREPARE_OPTIONS_MENU", getContext());
        super.onPrepareOptionsMenu(menu);

        // Clearing first leaves the menu with only the items inflated here, even if other
        // fragments added items earlier.
        menu.clear();
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_feed_with_discover, menu);
            // Because this item is removed, the facebook friends branch in onOptionsItemSelected
            // is not reached from this menu.
            menu.removeItem(R.id.action_facebook_friends);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_OPTIONS_ITEM_SELECTED", getContext());
        if (item.getItemId() == R.id.action_search) {
            searchFragment = SearchFragment.newInstance("Discover");
            ((MainActivity) getContext()).showFragment(searchFragment, true);
        } else if (item.getItemId() == R.id.action_facebook_friends) {
            FacebookFriendsFragment ff=FacebookFriendsFragment.newInstance(false);
            ((MainActivity) getContext()).showFragment(ff, true);
        }
        // Super is called even when an item was handled here, so its return value is the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached, so there is a null check.
        // Invalidating both menus makes onPrepareOptionsMenu rebuild the menu when this page
        // becomes visible.
        if (isVisibleToUser && getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
            getActivity().invalidateOptionsMenu();
        }
    }
    @Override
    public String getLogTag() {
        // Passed as the tag to every LogManager call in this fragment.
        return "DISCOVER_FRAGMENT";
    }

    private void initToolbar() {
        LogManager.getInstance().logCrash(getLogTag(), "INIT_TOOLBAR", getContext());
        discoverToolbar.setTitle(R.string.toolbar_title_discover);
        ((AppCompatActivity) getActivity()).setSupportActionBar(discoverToolbar);
        // Posting defers the read until after layout; reading the height right after inflation
        // would return 0.
        appBar.post(new Runnable() {
            @Override
            public void run() {
                //get appBar height after inflate completed
                appBarHeight = appBar.getHeight();
            }
        });
    }


}
