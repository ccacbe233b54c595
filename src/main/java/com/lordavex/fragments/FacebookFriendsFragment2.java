/*
 * Shows the user's Facebook friends as suggested users, with one button that follows or unfollows
 * all of them. onCreateView binds the views, wires the button and swipe refresh, and starts a
 * request with the current Facebook token. The ScorpApi reply arrives in onLikersLoaded, which
 * builds a fresh SuggestedUsersAdapter, reads total_count and all_followed from the reply's extra
 * JSON and sets the button's look. The button's label doubles as its state: the click handler
 * reads the text to decide the direction, and the adapter changes that label through
 * FollowStateListener. Followed ids are also kept in the shared
 * SuggestedUsersAdapter.FollowedIds.ids list.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.adapters.SuggestedUsersAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookFriendRequest;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.LogManager;

import org.json.JSONException;

public class FacebookFriendsFragment2 extends BaseFragment implements ScorpApi.LikerListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SuggestedUsersAdapter adapter;
    private ProgressBar progressBar;
    private boolean fromSignup;
    private TextView headerText;
    private RelativeLayout fbLayout;
    private boolean allFollowed;
    /**
     * Static, so every instance of this fragment shares this reference, and it points at the
     * button bound most recently.
     */
    public static Button followAllButton;
    /**
     * Static and kept from the last reply that held total_count; a reply whose extra lacks it
     * leaves the earlier value in place.
     */
    public static int totalCount;


    public static FacebookFriendsFragment2 newInstance(boolean fromSignup) {
        FacebookFriendsFragment2 fragment = new FacebookFriendsFragment2();
        // The flag is set on the field directly. It decides whether loaded users start unfollowed,
        // whether rows can be clicked, whether the Facebook header row shows and which SourceType
        // the adapter gets.
        fragment.fromSignup= fromSignup;
        return fragment;
    }

    private void bindViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        headerText = (TextView) view.findViewById(R.id.txFirst);
        fbLayout = (RelativeLayout) view.findViewById(R.id.lytFb);
        followAllButton = (Button) view.findViewById(R.id.btnFollowAll);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View view = inflater.inflate(R.layout.fragment_fb_friends, null);
        bindViews(view);
        // Must come after bindViews because it uses followAllButton; the button starts in the
        // following-all look until a reply decides otherwise.
        setupFollowAllButton();
        loadUsers();
        setupSwipeRefresh();
        fbLayout.setVisibility(View.GONE);
        return view;
    }

    private void loadUsers() {
        LogManager.getInstance().logCrash(getLogTag(), "GET_USERS", getContext());
        progressBar.setVisibility(View.VISIBLE);
        final FacebookFriendRequest friendRequest = new FacebookFriendRequest();
        // Without a current Facebook token no request is sent, so this call reaches neither
        // onLikersLoaded nor onLikersFailed and the progress bar stays visible.
        if (AccessToken.getCurrentAccessToken() != null) {
            friendRequest.fb_token = AccessToken.getCurrentAccessToken().getToken();
            ScorpApi api = new ScorpApi();
            api.getFacebookFriends(getActivity(), friendRequest, this);
        }
    }

    @Override
    public String getLogTag() { return "FACEBOOK_USER_FRAGMENT"; }

    private void setupSwipeRefresh() {
        LogManager.getInstance().logCrash(getLogTag(), "SET_SWIPE_REFRESH", getContext());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar is hidden right after the request starts, so a pull-to-refresh
                // shows only the swipe spinner, which onItemsLoadComplete stops.
                loadUsers();
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    private void setupFollowAllButton() {
        showFollowingAllState();
        followAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's current text is its state: the follow-all label means everyone gets
                // followed, and the following-all label means everyone gets unfollowed.
                if (followAllButton.getText().toString().equals(getString(R.string.signup_followall))) {
                    showFollowingAllState();
                    for (SuggestedUser user : adapter.users) {
                        user.followed = true;
                        // The contains check keeps each id in the shared list at most once, even
                        // after repeated taps.
                        if(!SuggestedUsersAdapter.FollowedIds.ids.contains(user.user.id)) {
                            SuggestedUsersAdapter.FollowedIds.ids.add(user.user.id);
                        }
                        }
                    adapter.notifyDataSetChanged();
                    recyclerView.setAdapter(adapter);
                    followAllButton.setEnabled(true);
                }
                else if(followAllButton.getText().toString().equals(getString(R.string.signup_followingall))) {
                    showFollowAllState();
                    for (SuggestedUser user : adapter.users) {
                        user.followed = false;
                        if(SuggestedUsersAdapter.FollowedIds.ids.contains(user.user.id)){
                            // Removes the first match by its position; the contains check above
                            // ensures indexOf does not return -1.
                            SuggestedUsersAdapter.FollowedIds.ids.remove(SuggestedUsersAdapter.FollowedIds.ids.indexOf(user.user.id));
                        }

                    }
                    adapter.notifyDataSetChanged();
                    recyclerView.setAdapter(adapter);
                    followAllButton.setEnabled(true);
                }
            }
        });
    }

    private void showFollowAllState(){
        followAllButton.setText(R.string.signup_followall);
        followAllButton.setBackgroundResource(R.drawable.bg_rounded_follow);
        followAllButton.setTextColor(Color.parseColor("#B71C1C"));
    }

    private void showFollowingAllState(){
        followAllButton.setText(R.string.signup_followingall);
        followAllButton.setBackgroundResource(R.drawable.bg_rounded_following);
        followAllButton.setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onLikersLoaded(LikersResponse response) {
        // The reply can arrive after the user has left the screen.
        if (getContext() == null)
            return;

        // Coming from signup, every user starts unfollowed whatever the server sent.
        if(fromSignup){
            for(int i=0;i<response.users.size();i++){
                response.users.get(i).followed = false;
            }
        }
        LogManager.getInstance().logCrash(getLogTag(), "LIKER_SUCCESS", getContext());
        progressBar.setVisibility(View.GONE);
        // Each reply replaces both the layout manager and the adapter, and the old adapter is
        // detached first.
        recyclerView.setAdapter(null);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reports through this listener: false gives the button the follow-all look,
        // true the following-all look, and either way the button stays enabled.
        adapter = new SuggestedUsersAdapter(response.users, getContext(), response,new FollowStateListener(){
            @Override
            public void onFollowStateChanged(boolean state) {
                if (!state) {
                    followAllButton.setEnabled(true);
                    showFollowAllState();
                } else {
                    followAllButton.setEnabled(true);
                    showFollowingAllState();
                }
            }
        }, fromSignup ? SuggestedUsersAdapter.SourceType.TYPE_FROM_SIGNUP : SuggestedUsersAdapter.SourceType.TYPE_INTERNAL);

        // Both values come from the reply's extra JSON. If total_count is missing, the exception
        // also skips all_followed, so both keep their earlier values.
        try {
            totalCount = response.extra.getInt("total_count");
            allFollowed = response.extra.getBoolean("all_followed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rows can't be clicked when the screen is opened from signup.
        adapter.clickDisabled = fromSignup;
        // Example: a total_count of 12 gives a header reading 12 and then the friends string, and
        // the Facebook row shows only from signup. With 0 the header and the row are left as they
        // were.
        if (totalCount>0) {
            headerText.setText(totalCount + " " + getString(R.string.signup_fbfriends));
            if (fromSignup) {
                fbLayout.setVisibility(View.VISIBLE);
            } else {
                fbLayout.setVisibility(View.GONE);
            }
        }


        recyclerView.setAdapter(adapter);
        onItemsLoadComplete();

        // A HIDE_BOTTOM broadcast goes out after every successful load.
        Intent i =  new Intent("HIDE_BOTTOM");
        getContext().sendBroadcast(i);

        // Any user not yet followed switches the button back to "follow all"
        for (SuggestedUser user : adapter.users) {
            // An all_followed of true keeps the following-all look whatever each user's flag says.
            // Example: users [followed, not followed] with all_followed false get following-all on
            // the first pass, then follow-all on the second, and the loop stops. An empty list
            // leaves the button as it was.
            if (!user.followed && !allFollowed) {
                showFollowAllState();
                followAllButton.setEnabled(true);
                break;
            } else {
                showFollowingAllState();
                followAllButton.setEnabled(true);
            }
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Only logs; the progress bar and the swipe spinner are left as they are.
     */
    @Override
    public void onLikersFailed() {
        LogManager.getInstance().logCrash(getLogTag(), "LIKER_FAILED", getContext());
    }

    /**
     * Callback handed to SuggestedUsersAdapter in onLikersLoaded; its boolean picks which label
     * the follow-all button shows.
     */
    public interface FollowStateListener {
        void onFollowStateChanged(boolean state);
    }

    /**
     * Called after each successful load to stop the pull-to-refresh spinner.
     */
    void onItemsLoadComplete() {
        LogManager.getInstance().logCrash(getLogTag(), "ON_ITEMS_LOAD_COMPLETE", getContext());
        swipeRefreshLayout.setRefreshing(false);
    }
}
