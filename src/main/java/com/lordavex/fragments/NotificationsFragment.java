/*
 * Lists the user's notifications in a RecyclerView with pull-to-refresh. onCreateView inflates the
 * layout, wires the views, installs the toolbar as the action bar and starts the first load with
 * the progress bar visible. A swipe reloads without it. ScorpApi answers through
 * onNotificationsLoaded, which filters the list, builds the adapter, toggles the empty text and
 * hands the toolbar to the base class's scroll check. Scrolling sends HIDE_BOTTOM and SHOW_BOTTOM
 * broadcasts. The options menu is cleared in onPrepareOptionsMenu; the search and Facebook friends
 * items open fragments through MainActivity.
 */
package com.lordavex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.ScrollToTopFragment;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.NotificationAdapter;
import com.lordavex.listeners.ScrollListener;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.NotificationRequest;
import com.lordavex.network.responsemodels.NotificationResponse;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.TestConfigurations;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends ScrollToTopFragment implements
        ScorpApi.GetNotificationListener {

    private Toolbar notificationsToolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private AppBarLayout appBarLayout;
    private LinearLayoutManager layoutManager;
    /**
     * App bar height in pixels. setupToolbar reads it once at once, which can be 0 before the
     * first layout pass, and again after layout through a posted runnable.
     */
    private int scrollOffset;
    private ProgressBar progressBar;
    /**
     * Holds the search fragment opened by the most recent search-item selection.
     */
    private SearchFragment searchFragment;
    private TextView emptyText;

    private void initViews(View view) {
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        notificationsToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.lstDiscover);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        // Scrolling up or down is turned into bottom-bar broadcasts by BottomBarScrollListener.
        recyclerView.setOnScrollListener(new BottomBarScrollListener());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // false keeps the progress bar hidden, since the swipe spinner already shows the
                // reload.
                loadNotifications(false);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyText = (TextView) view.findViewById(R.id.txEmptyList);
    }

    /**
     * Sends an implicit broadcast with action HIDE_BOTTOM when ScrollListener reports onHide and
     * SHOW_BOTTOM on onShow. getContext is used, so the fragment must be attached.
     */
    public class BottomBarScrollListener extends ScrollListener {
        @Override
        public void onHide() {
            Intent intent = new Intent("HIDE_BOTTOM");
            getContext().sendBroadcast(intent);
        }

        @Override
        public void onShow() {
            Intent intent = new Intent("SHOW_BOTTOM");
            getContext().sendBroadcast(intent);
        }
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());

        View view = inflater.inflate(R.layout.fragment_notifications, null);

        initViews(view);
        setupToolbar();
        // The first load shows the progress bar; it is hidden again in onNotificationsLoaded.
        loadNotifications(true);

        return view;
    }

    /**
     * shouldUpdateView chooses between showing and hiding the progress bar. Clearing the adapter
     * empties the list until the response arrives.
     */
    private void loadNotifications(boolean shouldUpdateView) {
        LogManager.getInstance().logCrash(getLogTag(), "GET_NOTIFICATIONS", getContext());
        if(shouldUpdateView)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);

        recyclerView.setAdapter(null);

        NotificationRequest notificationRequest = new NotificationRequest();
        // This fragment is the listener, so the result comes back through onNotificationsLoaded.
        new ScorpApi().getNotifications(getActivity(), notificationRequest, this);
    }

    @Override
    public void onScrollToTop() {
        LogManager.getInstance().logCrash(getLogTag(), "SCROLL_TO_TOP", getContext());
        // Any exception here is swallowed, including a null recyclerView when the view has not
        // been created yet.
        try{
            recyclerView.smoothScrollToPosition(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The cast requires the host to be an AppCompatActivity.
     */
    private void setupToolbar(){
        ((AppCompatActivity) getActivity()).setSupportActionBar(notificationsToolbar);
        scrollOffset = appBarLayout.getHeight();
        notificationsToolbar.setTitle(getString(R.string.toolbar_title_notifications));
        // The posted runnable runs after layout, so scrollOffset then holds the measured height.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                scrollOffset = appBarLayout.getHeight();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PREPARE_OPTIONS_MENU", getContext());
        super.onPrepareOptionsMenu(menu);
        // Removes every item already in the menu, so this screen's toolbar shows none.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_OPTIONS_ITEM_SELECTED", getContext());
        // Both branches cast the context to MainActivity and push a fragment onto its back stack.
        // The result of super is returned in every case.
        if (item.getItemId() == R.id.action_search) {
            searchFragment = SearchFragment.newInstance("Notifications");
            ((MainActivity) getContext()).showFragment(searchFragment, true);
        }
        else if (item.getItemId() == R.id.action_facebook_friends) {
            ((MainActivity) getContext()).showFragment(FacebookFriendsFragment.newInstance(false), true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotificationsLoaded(NotificationResponse notificationResponse) {
        LogManager.getInstance().logCrash(getLogTag(), "NOTIFICATIONS_SUCCESS", getContext());
        // Stops the swipe spinner whether the load came from a swipe or from the first load.
        onItemsLoadComplete();
        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(null);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Only notifications the adapter supports are kept, and the response list is replaced by
        // the filtered one.
        notificationResponse.notifications = NotificationAdapter.filterSupported(notificationResponse.notifications);

        final NotificationAdapter notificationAdapter2 = new NotificationAdapter(getContext(), notificationResponse.notifications, notificationResponse);
        recyclerView.setAdapter(notificationAdapter2);

        // In the toolbar scroll test only the first two notifications are kept.
        if(TestConfigurations.isToolBarScrollTest()){
            List filtered = new ArrayList<>();
            for(int i = 0; i < 2; i++){
                filtered.add(notificationResponse.notifications.get(i));
            }
            notificationResponse.notifications = filtered;
        }

        final NotificationAdapter adapter = new NotificationAdapter(getContext(), notificationResponse.notifications, notificationResponse);
        recyclerView.setAdapter(adapter);

        // The empty text shows only for a non-null empty list; a null list hides it.
        if (notificationResponse.notifications != null && notificationResponse.notifications.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
        // toolbar is a base class field. The second argument is the last item index, so 5 items
        // give 4.
        toolbar = notificationsToolbar;
        disableToolbarScrollIfFits(recyclerView, adapter.getItemCount()-1);
    }

    void onItemsLoadComplete() {
        LogManager.getInstance().logCrash(getLogTag(), "ON_ITEMS_LOAD_COMPLETE", getContext());
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        // The cast requires an Activity; invalidating the menu rebuilds it, which runs
        // onPrepareOptionsMenu again.
        super.onAttach(context);
        ((Activity) context).invalidateOptionsMenu();
    }

    @Override
    public String getLogTag() {
        return "NOTIFICATIONS_FRAGMENT";
    }
}
