/*
 * Shows a header row at position 0 followed by one row per user from a list that grows in place,
 * and pages in more followers or followings while the user scrolls. Each user row gets an avatar,
 * a full-name line, a username and a follow toggle, and tapping the row opens that user's profile.
 * Binding a row within eight rows of the end calls loadMore, which sends a ScorpApi request with
 * the current response.meta cursor. The request's callbacks, onLikersLoaded or onLikersFailed,
 * clear loadingMore again. On success the new users are appended and the meta cursor advances for
 * the next page.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.adapters.likers.FollowUserViewHolder;
import com.lordavex.viewholders.HeaderViewHolder;
import com.lordavex.fragments.NewProfileFragment;
import com.lordavex.fragments.UserListFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.LikersRequest;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Also serves as the ScorpApi.LikerListener for its own paging requests, so the callbacks below
 * mutate this adapter's state.
 */
public class LikersAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.LikerListener {

    /**
     * Shared list that onLikersLoaded appends to; adapter position p maps to index p - 1 because
     * of the header.
     */
    private final List<SuggestedUser> users;
    private final Context context;
    /**
     * Only its meta field is used here, as the paging cursor; a null meta means no further page is
     * requested.
     */
    private final LikersResponse response;
    /**
     * True from the moment a page request is sent until either callback runs, so repeated binds
     * near the end send only one request.
     */
    private boolean loadingMore;
    private final SuggestedUser user;
    /**
     * Only TYPE_FOLLOWERS and TYPE_FOLLOWINGS send page requests; for any other type loadMore does
     * nothing.
     */
    UserListFragment.ListType listType;

    public LikersAdapter2(List<SuggestedUser> likers, Context context, LikersResponse response, SuggestedUser user, UserListFragment.ListType listType) {

        this.users = likers;

        this.context = context;
        this.response = response;
        this.user = user;
        this.listType=listType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 is a user row; every other type (only 2, the header, is produced) gets the header
        // holder.
        if(viewType == 1)
            return FollowUserViewHolder.create(LayoutInflater.from(context).inflate(R.layout.item_likers, parent, false));
        else
            return createHeaderHolder(parent);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == 1)
            onBind(((FollowUserViewHolder) holder), position);

        // Runs for the header too, so the paging check happens on every bind.
        loadMoreIfNeeded(position);
    }

    private void onBind(final FollowUserViewHolder holder, int position) {
        final SuggestedUser suggestedUser = users.get(toUserIndex(position));

        // Sets a position-dependent background first, so it shows behind the picture while Picasso
        // loads it.
        holder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
        if(suggestedUser != null && suggestedUser.user != null && suggestedUser.small_picture != null) {
            Picasso.with(this.context).load(suggestedUser.small_picture)
                    .error(R.drawable.profile_dummy)
                    .into(holder.profileImage);
        }else {
            // Cancels any pending load on this recycled view so a previous row's picture cannot
            // arrive after the placeholder is set.
            Picasso.with(this.context).cancelRequest(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.profile_dummy);
            holder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
        }
        // Rows without user data are blanked, including their click listeners, so a recycled
        // holder cannot act for the user it showed before.
        if (suggestedUser == null || suggestedUser.user == null) {
            holder.userBio.setVisibility(View.GONE);
            holder.userName.setText("");
            holder.followIcon.setVisibility(View.GONE);
            holder.userBio.setOnClickListener(null);
            holder.userName.setOnClickListener(null);
            holder.profileImage.setOnClickListener(null);
            return;
        }

        holder.userBio.setText(suggestedUser.user.first_name + " " + suggestedUser.user.last_name);
        // The bio line is hidden whenever first_name is empty, even if last_name has text.
        if(suggestedUser.user.first_name.equals("")){
            holder.userBio.setVisibility(View.GONE);
        }else{
            holder.userBio.setVisibility(View.VISIBLE);
        }
        holder.userName.setText(suggestedUser.user.username);
        if(suggestedUser.followed){
            holder.followIcon.setImageResource(R.drawable.ic_unfollow);
        }else{
            holder.followIcon.setImageResource(R.drawable.ic_follow_new);
        }
        // Hides the follow toggle on the signed-in user's own row, found by comparing ids with the
        // stored profile.
        if(suggestedUser.user.id != Scorp.getInstance().getProfile(context).user.id){
            holder.followIcon.setVisibility(View.VISIBLE);
        }else{
            holder.followIcon.setVisibility(View.GONE);
        }
        // Flips the model flag and the icon before the request is sent, so the row shows the new
        // state at once and keeps it on rebind.
        holder.followIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestedUser.followed = !suggestedUser.followed;
                if(suggestedUser.followed){
                    holder.followIcon.setImageResource(R.drawable.ic_unfollow);
                    follow(suggestedUser,holder.followIcon);
                }else{
                    holder.followIcon.setImageResource(R.drawable.ic_follow_new);
                    unfollow(suggestedUser,holder.followIcon);
                }
            }
        });

        // One listener is shared by the name, username and image so all three open the same
        // profile.
        View.OnClickListener openProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(suggestedUser.user.id);
            }
        };

        holder.userBio.setOnClickListener(openProfileListener);
        holder.userName.setOnClickListener(openProfileListener);
        holder.profileImage.setOnClickListener(openProfileListener);
    }

    private void unfollow(SuggestedUser suggestedUser,View v) {
        new ScorpApi().unfollowUser(context, 6, suggestedUser.user.id, v);
    }

    private void follow(SuggestedUser suggestedUser, View v) {
        new ScorpApi().followUserWithView(context, 6, suggestedUser.user.id, v);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still yields a count of 1.
        return users.size() + 1;
    }

    private RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.recycler_header, parent, false);

        return new HeaderViewHolder(v, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, false);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 2 : 1;
    }

    private void loadMoreIfNeeded(int position) {
        // Example: 30 users give a count of 31, and binding position 24 gives 31 - 24 = 7, which
        // is below 8 and triggers loadMore. Lists of 9 users or fewer (count 10 or less) never
        // page.
        if(getItemCount() > 10 && !loadingMore && (getItemCount()-position) < 8) {
            loadMore();
        }
    }

    private void loadMore() {
        LikersRequest request = new LikersRequest(response.meta);
        // Returns before loadingMore is set, so later binds simply repeat this check.
        if(response.meta == null) return;

        request.meta = response.meta;
        if(listType == UserListFragment.ListType.TYPE_FOLLOWERS){
            loadingMore = true;
            new ScorpApi().getUserFollowers(context, user.user.id, LikersAdapter2.this,  request);
        }else if(listType == UserListFragment.ListType.TYPE_FOLLOWINGS){
            loadingMore = true;
            new ScorpApi().getUserFollowings(context, user.user.id, LikersAdapter2.this,  request);
        }
    }

    /**
     * loadingMore is cleared here, so a later bind near the end can request the page again.
     */
    @Override
    public void onLikersFailed() {
        loadingMore = false;
    }

    @Override
    public void onLikersLoaded(LikersResponse likersResponse) {
        // Storing the new meta makes the next request ask for the page after this one.
        loadingMore = false;
        this.response.meta = likersResponse.meta;

        // Appends to the shared list and points the response at that same list;
        // notifyDataSetChanged then rebinds every row.
        users.addAll(likersResponse.users);
        likersResponse.users = users;
        notifyDataSetChanged();
    }
    private void openProfile(int id) {
        // If the context is not a MainActivity, the cast throws and the catch starts
        // ProfileActivity with the id as the "user_id" extra instead.
        try {
            NewProfileFragment fragment = NewProfileFragment.newInstance(id);

            ((MainActivity) context).showFragment(fragment, true);
        } catch (Exception e) {
            Intent profIntent = new Intent(context, ProfileActivity.class);
            profIntent.putExtra("user_id", id);
            context.startActivity(profIntent);
        }
    }

    /**
     * Subtracts one for the header row at position 0.
     */
    private int toUserIndex(int position) {
        return position-1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }
}
