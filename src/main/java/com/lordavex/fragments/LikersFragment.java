/*
 * Lists the users who liked a given Post in a RecyclerView, fetched through ScorpApi.getPostLikers
 * with this fragment as the listener. The first fetch starts once the fragment is both visible and
 * has a view. onCreateView covers a fragment that is already visible, setUserVisibleHint covers
 * one that becomes visible later, and the dataRequested flag keeps both from firing. setPageState
 * switches among the progress, failure and loaded layouts. A tap on the failure text and a swipe
 * refresh both request the list again. The Post is saved in the instance state and restored in
 * onCreate.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.LoadState;
import com.lordavex.R;
import com.lordavex.adapters.LikersAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.LikersRequest;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.utils.LogManager;

public class LikersFragment extends BaseFragment implements ScorpApi.LikerListener {
    /**
     * Set by newInstance and restored from the "Post" key after recreation; when it is null,
     * loadLikers goes back instead of loading.
     */
    private Post post;

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LikersAdapter adapter;
    private ProgressBar progressBar;
    private TextView failText;
    /**
     * Guards only the visibility-driven first load; manual retries and swipe refreshes never read
     * it.
     */
    private boolean dataRequested = false;

    public LikersFragment() {
        // Required empty public constructor
    }

    public static LikersFragment newInstance(Post post) {
        LikersFragment fragment = new LikersFragment();
        fragment.post = post;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only on recreation; a first creation keeps the Post given to
        // newInstance.
        if(savedInstanceState!=null){
            post = savedInstanceState.getParcelable("Post");
        }
    }


    private void bindViews(View view) {
        swipeLayout = view.findViewById(R.id.swipeLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progress);
        failText = view.findViewById(R.id.txOnFail);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_likes, null);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        bindViews(root);
        // Retry and refresh listeners need the bound views, so they are attached after bindViews.
        setupRetry();
        // Handles a fragment that is already visible when its view is created. The flag is set
        // before the call, so a later visibility hint cannot start a second request.
        if (getUserVisibleHint() && !dataRequested) {
            dataRequested = true;
            loadLikers(true);
        }
        setupSwipeRefresh();
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogManager.getInstance().logCrash(getLogTag(), "SET_USER_VISIBLE_HINT", getContext());
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                // The context check skips hints that arrive before the fragment is attached; in
                // that case the flag stays false and onCreateView performs the first load.
                if (!dataRequested && getContext() != null) {
                    loadLikers(true);
                    dataRequested = true;
                }
            } catch (Exception e) {

            }

        }
    }

    private void loadLikers(boolean showProgress) {
        LogManager.getInstance().logCrash(getLogTag(), "GET_LIKERS", getContext());
        if (post != null) {
            // The page always switches to the progress layout first; when showProgress is false,
            // as on a swipe refresh, the progress bar is hidden again right after, so no spinner
            // shows.
            setPageState(LoadState.STATE_PROGRESS);
            if (!showProgress)
                progressBar.setVisibility(View.GONE);
            // Passes the post id, this fragment as the listener, and a LikersRequest built with
            // null.
            new ScorpApi().getPostLikers(getContext(), post.id, this, new LikersRequest(null));
        } else
            getActivity().onBackPressed();
    }

    private void setupSwipeRefresh() {
        LogManager.getInstance().logCrash(getLogTag(), "SET_SWIPE_REFRESH", getContext());
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLikers(false);
            }
        });

    }

    private void setupRetry() {
        failText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLikers(true);
            }
        });
    }

    @Override
    public void onLikersLoaded(final LikersResponse likersResponse) {
        LogManager.getInstance().logCrash(getLogTag(), "LIKERS_SUCCESS", getContext());
        // Clearing the adapter and installing a fresh layout manager rebuilds the list on every
        // result, so a refresh replaces the rows instead of appending to them.
        recyclerView.setAdapter(null);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the user list, the whole response and the post.
        adapter = new LikersAdapter(likersResponse.users, getContext(), likersResponse, post);
        recyclerView.setAdapter(adapter);
        hideRefreshing();
        Intent hide = new Intent("HIDE_BOTTOM");
        setPageState(LoadState.STATE_LOADED);
        // The HIDE_BOTTOM broadcast is sent only while a context is available; the list and page
        // state are updated either way.
        if (getContext() != null)
            getContext().sendBroadcast(hide);
    }

    @Override
    public void onLikersFailed() {
        LogManager.getInstance().logCrash(getLogTag(), "LIKER_FAILED", getContext());
        // Only the tap-to-retry text shows in this state, and the swipe layout is hidden, so a
        // retry goes through failText.
        setPageState(LoadState.STATE_FAILED);
    }

    /**
     * Package-private; stops the swipe spinner after a successful load.
     */
    void hideRefreshing() {
        LogManager.getInstance().logCrash(getLogTag(), "ON_ITEMS_LOAD_COMPLETE", getContext());
        swipeLayout.setRefreshing(false);
    }

    public void setPageState(LoadState state) {
        LogManager.getInstance().logCrash(getLogTag(), "SET_PAGE_STATE", getContext());
        // Each state sets all four views, so a switch never leaves visibility from the previous
        // state behind.
        switch (state) {
            case STATE_PROGRESS:
                swipeLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                failText.setVisibility(View.GONE);
                break;
            case STATE_FAILED:
                swipeLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                failText.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADED:
                swipeLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                failText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_SAVE_INSTANCE_STATE", getContext());
        super.onSaveInstanceState(outState);
        // Stored under the same "Post" key that onCreate reads back.
        outState.putParcelable("Post",post);
    }

    @Override
    public String getLogTag() {
        return "LIKERS_FRAGMENT";
    }
}
