/*
 * Loads the user's invitable friends from the Graph API path /me/invitable_friends and hands them
 * to FacebookInviteAdapter for selection. onCreateView binds the views and calls loadFriends; both
 * its callback and its no-token shortcut end in showFriends, which builds the adapter and notifies
 * the host listener. The adapter reports each selection change through onSelectionChanged, which
 * asks isAddAvailable again. inviteSelectedFriends reads the same adapter's selected ids to fill a
 * GameRequestDialog. adapter stays null until showFriends first runs, and every reader checks it
 * through isAddAvailable.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.adapters.facebook.FacebookInviteAdapter;
import com.lordavex.fragments.interfaces.FacebookFriendsFragment;
import com.lordavex.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invite page of the Facebook friends screen. It lists the friends Facebook lets the user invite,
 * all selected at first, and sends the selected ones a Facebook request. The host learns through
 * its TabVisibilityListener when the list is ready (next) and whether anyone is selected (add).
 */
public class FacebookInviteFragment extends BaseFragment implements FacebookInviteAdapter.SelectionListener {

    /**
     * Null unless set through newInstance; each use checks it first.
     */
    private FacebookFriendsFragment.TabVisibilityListener listener;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Replaced by a new adapter on each showFriends; null before the first list arrives.
     */
    private FacebookInviteAdapter adapter;

    public FacebookInviteFragment() {
    }

    /**
     * The listener is kept in a field, not in arguments, as the other pages of this screen do.
     */
    public static FacebookInviteFragment newInstance(FacebookFriendsFragment.TabVisibilityListener listener) {
        FacebookInviteFragment fragment = new FacebookInviteFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View root = inflater.inflate(R.layout.fragment_facebook_invite, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.inviteFriendsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = (ProgressBar) root.findViewById(R.id.inviteProgress);
        emptyText = (TextView) root.findViewById(R.id.inviteEmptyText);
        loadFriends();
        return root;
    }

    private void loadFriends() {
        // With no logged-in token no request is made. An empty list is shown at once, and the host
        // is still told that next is available.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            showFriends(new ArrayList<JSONObject>());
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/me/invitable_friends", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                List<JSONObject> friends = new ArrayList<>();
                // A failed request leaves the list empty; next is offered all the same.
                JSONObject result = response.getJSONObject();
                // A failed request gives no JSON object, and a body without data gives no array;
                // in both cases friends stays empty.
                JSONArray data = result != null ? result.optJSONArray("data") : null;
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        // Entries that are not JSON objects are skipped instead of reaching the
                        // adapter as null.
                        if (data.optJSONObject(i) != null)
                            friends.add(data.optJSONObject(i));
                    }
                }
                showFriends(friends);
            }
        });
        // Parameters must be set before executeAsync. fields limits each friend to id, name and
        // picture, and limit asks for up to 5000 in one page, since the callback reads no further
        // pages.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        parameters.putString("limit", "5000");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void showFriends(List<JSONObject> friends) {
        // The Graph callback can come after the fragment is detached; the views are then left
        // alone and the host is not notified.
        if (getContext() == null)
            return;
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new FacebookInviteAdapter(getContext(), friends, this);
        recyclerView.setAdapter(adapter);

        // The host hears that next is available after every load, even an empty one, and then
        // whether any friend is selected for add.
        if (listener != null) {
            listener.onNextAvailable();
            listener.onAddVisibilityChanged(isAddAvailable());
        }
    }

    @Override
    public void onSelectionChanged() {
        if (listener != null)
            listener.onAddVisibilityChanged(isAddAvailable());
    }

    public boolean isAddAvailable() {
        // False before the first list arrives and while no id is selected; inviteSelectedFriends
        // and both listener calls depend on this check.
        return adapter != null && !adapter.getSelectedIds().isEmpty();
    }

    /**
     * Opens Facebook's request dialog for the selected friends. Nothing happens while none is
     * selected.
     */
    public void inviteSelectedFriends() {
        if (!isAddAvailable())
            return;
        LogManager.getInstance().logCrash(getLogTag(), "INVITE_SELECTED_FRIENDS", getContext());
        // The message comes from a string resource, and the recipients are the ids the adapter
        // currently has selected.
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(getString(R.string.facebook_invite_message))
                .setRecipients(adapter.getSelectedIds())
                .build();
        // No callback is registered on the dialog, so whether the request was sent or cancelled is
        // not read here.
        new GameRequestDialog(this).show(content);
    }

    @Override
    public String getLogTag() {
        // Tag passed to LogManager with each event logged here.
        return "FACEBOOK_INVITE_FRAGMENT";
    }
}
