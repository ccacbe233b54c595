/*
 * Shows the users who liked a post in a RecyclerView with a header row at position 0 and one row
 * per user after it, each with a follow toggle and profile links. Binding a row near the end of
 * the list asks the API for the next page, with the response's meta as cursor. onLikersLoaded
 * appends the users and redraws, while onLikersFailed only clears the loading flag so a later bind
 * can retry.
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
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.LikersRequest;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LikersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.LikerListener
{
    private final Context context;
    /**
     * Shared list that onLikersLoaded appends to; adapter row n shows users[n-1].
     */
    private final List<SuggestedUser> users;
    /**
     * Holds the paging cursor in meta, replaced after each page.
     */
    private final LikersResponse response;
    Post post;
    /**
     * Set while a page request is pending and cleared by both listener callbacks.
     */
    private boolean loading;

    public LikersAdapter(final List<SuggestedUser> users, final Context context, final
    LikersResponse response, final Post post) {
        this.users = users;
        this.context = context;
        this.response = response;
        this.post = post;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == 1) {
            return FollowUserViewHolder.create(LayoutInflater.from(context).inflate(R.layout
                    .item_likers, parent, false));
        } else {
            return createHeaderViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            final FollowUserViewHolder followHolder = (FollowUserViewHolder) holder;
            final SuggestedUser suggestedUser = users.get(toUserIndex(position));
            // The background is picked from the row position and sits behind the photo.
            followHolder.profileImage.setBackgroundResource(Utils.getInstance()
                    .getUserImageResource(position));
            if (suggestedUser != null && suggestedUser.user != null && suggestedUser
                    .small_picture != null) {
                Picasso.with(context)
                        .load(suggestedUser.small_picture)
                        .error(R.drawable.profile_dummy)
                        .into(followHolder.profileImage);

            } else {
                // Cancelling stops an earlier load for a recycled row from landing after the
                // placeholder is set.
                Picasso.with(context).cancelRequest(followHolder.profileImage);
                followHolder.profileImage.setImageResource(R.drawable.profile_dummy);
            }
            // Rows without a user are blanked and lose their click listeners, so a recycled row
            // cannot open the previous user's profile; paging still runs before returning.
            if (suggestedUser == null || suggestedUser.user == null) {
                followHolder.userBio.setVisibility(View.GONE);
                followHolder.userName.setText("");
                followHolder.followIcon.setVisibility(View.GONE);
                followHolder.userBio.setOnClickListener(null);
                followHolder.userName.setOnClickListener(null);
                followHolder.profileImage.setOnClickListener(null);
                maybeLoadMore(position);
                return;
            }
            followHolder.userBio.setText(suggestedUser.user.first_name + " " + suggestedUser.user
                    .last_name);
            // The bio joins first and last name and is hidden when the first name is empty.
            if (suggestedUser.user.first_name.equals("")) {
                followHolder.userBio.setVisibility(View.GONE);

            } else {
                followHolder.userBio.setVisibility(View.VISIBLE);

            }
            followHolder.userName.setText(suggestedUser.user.username);
            if (suggestedUser.followed) {
                followHolder.followIcon.setImageResource(R.drawable.ic_unfollow);
            } else {
                followHolder.followIcon.setImageResource(R.drawable.ic_follow_new);
            }

            followHolder.followIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The toggle is applied locally first: the flag and icon flip before the
                    // follow or unfollow request is sent with 6 and the tapped view.
                    suggestedUser.followed = !suggestedUser.followed;
                    if (suggestedUser.followed) {
                        followHolder.followIcon.setImageResource(R.drawable.ic_unfollow);
                        followUser(suggestedUser, v);

                    } else {
                        followHolder.followIcon.setImageResource(R.drawable.ic_follow_new);
                        unfollowUser(suggestedUser, v);
                    }
                }
            });
            View.OnClickListener openProfileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openProfile(suggestedUser.user.id);
                }
            };

            followHolder.userBio.setOnClickListener(openProfileClickListener);
            followHolder.userName.setOnClickListener(openProfileClickListener);
            followHolder.profileImage.setOnClickListener(openProfileClickListener);

            // The follow button is hidden when no profile is stored or the row is the current
            // user.
            if (Scorp.getInstance().getProfile(context) == null || Scorp.getInstance()
                    .getProfile(context).user == null) {
                followHolder.followIcon.setVisibility(View.GONE);
            } else if (suggestedUser.user.id != Scorp.getInstance().getProfile(context).user.id) {
                followHolder.followIcon.setVisibility(View.VISIBLE);
            } else {
                followHolder.followIcon.setVisibility(View.GONE);
            }

        }

        maybeLoadMore(position);
    }

    private void unfollowUser(final SuggestedUser suggestedUser, final View view) {
        ScorpApi api = new ScorpApi();
        api.unfollowUser(context, 6, suggestedUser.user.id, view);

    }

    private void followUser(final SuggestedUser suggestedUser, final View view) {
        ScorpApi api = new ScorpApi();
        api.followUserWithView(context, 6, suggestedUser.user.id, view);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return users.size() + 1;
    }

    private RecyclerView.ViewHolder createHeaderViewHolder(final ViewGroup parent) {
        View rootView = LayoutInflater.from(context).inflate(
                R.layout.recycler_header, parent, false);
        return new HeaderViewHolder(rootView, HeaderViewHolder.HeaderType
                .TYPE_NO_HEADER, context, false);

    }

    @Override
    public int getItemViewType(final int position) {
        if (isHeaderPosition(position)) return 2;
        return 1;
    }

    private void maybeLoadMore(final int position) {
        // Same threshold as the feed: more than ten rows, nothing pending, and within the last
        // eight positions.
        if (getItemCount() > 10 && !loading && getItemCount() - position < 8) {
            loadMore();
        }
    }

    private void loadMore() {
        LikersRequest request = new LikersRequest(response.meta);
        // A null meta ends paging without setting loading.
        if (response.meta == null) return;
        request.meta = response.meta;
        loading = true;
        ScorpApi api = new ScorpApi();
        api.getPostLikers(context, post.id, this, request);
    }


    @Override
    public void onLikersLoaded(final LikersResponse response) {
        loading = false;
        this.response.meta = response.meta;
        users.addAll(response.users);
        response.users = users;
        notifyDataSetChanged();

    }

    @Override
    public void onLikersFailed() {
        loading = false;
    }

    /**
     * Any exception, such as the cast failing when the context is not a MainActivity, sends the
     * profile through ProfileActivity with the id under user_id instead.
     */
    private void openProfile(final int id) {
        try {
            NewProfileFragment followerFragment = NewProfileFragment.newInstance(id);
            ((MainActivity) this.context).showFragment(followerFragment, true);
        } catch (Exception e) {
            Intent profileIntent = new Intent(context, ProfileActivity.class);
            profileIntent.putExtra("user_id", id);
            context.startActivity(profileIntent);
        }
    }

    /**
     * Skips the header row: position 1 reads users[0].
     */
    private int toUserIndex(final int adapterPosition) {
        return adapterPosition - 1;
    }

    private boolean isHeaderPosition(final int position) {
        return position == 0;
    }
}
