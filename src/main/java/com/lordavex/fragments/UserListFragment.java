/*
 * Shows, as a pull-to-refresh list, either the followers or the followings of one user. The view
 * is inflated and bound first; showData then stores the user and list type, fetches the list
 * through ScorpApi and sets up the refresh gesture. ScorpApi reports back through onLikersLoaded
 * or onLikersFailed.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.adapters.LikersAdapter2;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.LikersRequest;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.TestConfigurations;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseFragment implements ScorpApi.LikerListener {

    private SuggestedUser user;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LikersAdapter2 adapter;
    private ListType listType;

    /**
     * Must run after onCreateView, since both the refresh setup and the load callbacks use the
     * bound views. The toolbar argument is not used.
     */
    public void showData(SuggestedUser user, ListType listType, Toolbar toolbar) {
        LogManager.getInstance().logCrash(getLogTag(), "SHOW_DATA", getContext());
        this.user = user;
        this.listType = listType;
        setupDefaults();
        loadFollowers();
        setupSwipeRefresh();
    }

    private void bindViews(View view) {
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    @Override
    public String getLogTag() {
        return "USER_LIST_FRAGMENT";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View view = inflater.inflate(R.layout.fragment_likes, null);
        bindViews(view);
        return view;
    }

    /**
     * Only TYPE_FOLLOWERS asks for followers; any other list type, including null, asks for
     * followings.
     */
    private void loadFollowers() {
        LogManager.getInstance().logCrash(getLogTag(), "GET_FOLLOWERS", getContext());
        if (listType == ListType.TYPE_FOLLOWERS) {
            ScorpApi scorpApi = new ScorpApi();
            scorpApi.getUserFollowers(getContext(), user.user.id, this, new LikersRequest(null));
        } else {
            ScorpApi scorpApi = new ScorpApi();
            scorpApi.getUserFollowings(getContext(), user.user.id, this, new LikersRequest(null));
        }
    }

    private void setupSwipeRefresh() {
        LogManager.getInstance().logCrash(getLogTag(), "SET_SWIPE_REFRESH", getContext());
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogManager.getInstance().logCrash(getLogTag(), "SET_SWIPE_REFRESH/ON_REFRESH", getContext());
                loadFollowers();
            }
        });
    }

    /**
     * The layout manager and adapter are rebuilt on every load, so a pull-to-refresh replaces the
     * list completely.
     */
    @Override
    public void onLikersLoaded(LikersResponse response) {
        LogManager.getInstance().logCrash(getLogTag(), "LIKER_SUCCESS", getContext());
        recyclerView.setAdapter(null);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // This test mode keeps only the first two users, so a response with fewer than two users
        // throws here.
        if (TestConfigurations.isToolBarScrollTest()) {
            // checking toolbar scroll, so showing only two items
            List<SuggestedUser> temp = new ArrayList<SuggestedUser>();

            for (int i = 0; i < 2; i++) {
                SuggestedUser user = response.users.get(i);
                temp.add(user);
            }

            response.users = temp;

        }

        adapter = new LikersAdapter2(response.users, getContext(), response, user, listType);
        recyclerView.setAdapter(adapter);
        onItemsLoadComplete();
        // Sent only while the fragment still has a context, because the response can arrive after
        // it has been detached.
        Intent intent = new Intent("HIDE_BOTTOM");
        if (getContext() != null)
            getContext().sendBroadcast(intent);

        super.disableToolbarScrollIfFits(recyclerView, adapter.getItemCount());
    }

    @Override
    public void onLikersFailed() {
        LogManager.getInstance().logCrash(getLogTag(), "LIKER_FAILED", getContext());
        onItemsLoadComplete();
    }

    /**
     * Stops the refresh spinner after both success and failure, so a failed refresh does not leave
     * it spinning.
     */
    void onItemsLoadComplete() {
        LogManager.getInstance().logCrash(getLogTag(), "ON_ITEMS_LOAD_COMPLETE", getContext());
        swipeLayout.setRefreshing(false);
    }

    private void setupDefaults() {
    }

    /**
     * Decides which endpoint loadFollowers calls; the adapter also receives it.
     */
    public enum ListType {
        TYPE_FOLLOWERS, TYPE_FOLLOWINGS
    }
}
