/*
 * Shows suggested users below a single header row, each with a follow control, and pages in more
 * Facebook friends as the list nears its end. Row 0 is always the header, and row n shows
 * users.get(n - 1). A follow tap flips the user's followed flag, calls the follow or unfollow API,
 * keeps the shared FollowedIds list in step and tells the listener whether every listed user is
 * now followed. Paging uses the meta cursor in the supplied LikersResponse; the loading flag
 * allows one request at a time, and each page is appended to users with a full refresh.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.fragments.NewProfileFragment;
import com.lordavex.adapters.likers.FollowUserViewHolder;
import com.lordavex.fragments.FacebookFriendsFragment2;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookFriendRequest;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.Utils;
import com.lordavex.viewholders.HeaderViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.LikerListener {

    /**
     * Changed in place: paging appends to it, and follow taps flip each user's followed flag.
     */
    public final List<SuggestedUser> users;
    private final Context context;
    private boolean loading;
    /**
     * Its meta is the paging cursor; it is updated after each page, and paging stops once it is
     * null.
     */
    private final LikersResponse response;
    /**
     * While true, taps on a user's name, bio or picture open no profile.
     */
    public boolean clickDisabled = false;
    private final SourceType sourceType;
    private final FacebookFriendsFragment2.FollowStateListener followListener;
    /**
     * Recomputed on each follow tap before it is passed to the listener.
     */
    private boolean allFollowed = true;

    public enum SourceType { TYPE_FROM_SIGNUP, TYPE_INTERNAL }

    public SuggestedUsersAdapter(List<SuggestedUser> users, Context context, LikersResponse response,
                                 FacebookFriendsFragment2.FollowStateListener followListener, SourceType sourceType) {
        this.users = users;
        this.context = context;
        this.response = response;
        this.followListener = followListener;
        this.sourceType = sourceType;
    }

    public interface FollowedIds {
        /**
         * Interface fields are implicitly public static final, so this is one list shared by every
         * adapter in the process; followUser and unfollowUser keep it in step with follow taps.
         */
        ArrayList<Integer> ids = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The internal source uses the likers row layout and signup uses the Facebook friends
        // layout; binding handles either a followButton or, when that is null, a followIcon.
        if (viewType == TYPE_USER) {
            if (sourceType == SourceType.TYPE_INTERNAL) {
                return FollowUserViewHolder.create(LayoutInflater.from(context)
                        .inflate(R.layout.item_likers, parent, false));
            } else {
                return FollowUserViewHolder.create(LayoutInflater.from(context)
                        .inflate(R.layout.item_fb_friends, parent, false));
            }
        }
        // Any other type, in practice TYPE_HEADER at position 0, gets the header holder.
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_USER) {
            final FollowUserViewHolder userHolder = (FollowUserViewHolder) holder;
            final SuggestedUser suggestedUser = users.get(toUserIndex(position));

            // The view may be recycled, so its pending image load is cancelled and the old picture
            // cleared before the placeholder background for this position is set.
            Picasso.with(context).cancelRequest(userHolder.profileImage);
            userHolder.profileImage.setImageBitmap(null);
            userHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));

            // The picture loads only for a non-null, non-empty URL; otherwise the placeholder
            // stays.
            if ((suggestedUser.small_picture != null) && (!suggestedUser.small_picture.equals("")))
                Picasso.with(context)
                        .load(suggestedUser.small_picture)
                        .into(userHolder.profileImage);

            String userName = suggestedUser.user.first_name + " " + suggestedUser.user.last_name;
            // Names over 25 characters are cut to their first 21 plus "...", so a 30-character
            // name shows as 24 characters.
            if (userName.length() > 25) {
                userName = userName.substring(0, 21) + "...";
                userHolder.userName.setText(userName);
            } else {
                userHolder.userName.setText(suggestedUser.user.first_name + " " + suggestedUser.user.last_name);
            }

            if ((suggestedUser.user.first_name.equals(""))) {
                userHolder.userName.setVisibility(View.GONE);
            } else {
                userHolder.userName.setVisibility(View.VISIBLE);
            }

            // The username goes into the bio view with the same 25/21 truncation.
            String username = suggestedUser.user.username;
            if (username.length() > 25) {
                username = username.substring(0, 21) + "...";
                userHolder.userBio.setText(username);
            } else {
                userHolder.userBio.setText(suggestedUser.user.username);
            }

            if (suggestedUser.followed) {
                showFollowingButton(userHolder);
            } else {
                showFollowButton(userHolder);
            }

            if (userHolder.followButton != null) {
                userHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag flips first so the scan below sees the new state.
                        suggestedUser.followed = !suggestedUser.followed;
                        if (suggestedUser.followed) {
                            showFollowingButton(userHolder);
                            // The scan sets false and stops at the first unfollowed user; if it
                            // finds none, the last iteration leaves true.
                            for (SuggestedUser user: users) {
                                if (!user.followed) {
                                    allFollowed = false;
                                    break;
                                } else {
                                    allFollowed = true;
                                }
                            }
                            followUser(suggestedUser, view);
                            followListener.onFollowStateChanged(allFollowed);
                        } else {
                            showFollowButton(userHolder);
                            unfollowUser(suggestedUser, view);
                            // Unfollowing anyone means not all are followed, so no scan is needed.
                            allFollowed = false;
                            followListener.onFollowStateChanged(allFollowed);

                        }
                    }
                });
            } else {
                // Same toggle, scan and API flow as above, for rows with an icon instead of a
                // button.
                userHolder.followIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        suggestedUser.followed = !suggestedUser.followed;
                        if (suggestedUser.followed) {
                            showFollowingButton(userHolder);
                            for (SuggestedUser user: users) {
                                if (!user.followed) {
                                    allFollowed = false;
                                    break;
                                } else {
                                    allFollowed = true;
                                }
                            }
                            followUser(suggestedUser, view);
                            followListener.onFollowStateChanged(allFollowed);
                        } else {
                            showFollowButton(userHolder);
                            unfollowUser(suggestedUser, view);
                            allFollowed = false;
                            followListener.onFollowStateChanged(allFollowed);
                        }
                    }
                });
            }

            // Name, bio and picture all open this user's profile.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProfile(suggestedUser.user.id);
                }
            };

            userHolder.userBio.setOnClickListener(clickListener);
            userHolder.userName.setOnClickListener(clickListener);
            userHolder.profileImage.setOnClickListener(clickListener);
        }
        // Runs for every bound row, header included.
        maybeLoadMore(position);
    }


    /**
     * Follow and following styles mirror each other: rows with a button change text, background
     * and text color, and rows without one change only the icon.
     */
    private void showFollowButton(FollowUserViewHolder userHolder) {
        if (userHolder.followButton != null) {
            userHolder.followButton.setText(R.string.profile_btn_follow);
            userHolder.followButton.setBackgroundResource(R.drawable.bg_rounded_follow);
            userHolder.followButton.setTextColor(Color.parseColor("#B71C1C"));
        } else {
            userHolder.followIcon.setImageResource(R.drawable.ic_follow_new);
        }

    }

    private void showFollowingButton(FollowUserViewHolder userHolder) {
        if (userHolder.followButton != null) {
            userHolder.followButton.setText(R.string.profile_btn_following);
            userHolder.followButton.setBackgroundResource(R.drawable.bg_rounded_following);
            userHolder.followButton.setTextColor(Color.parseColor("#ffffff"));
        } else {
            userHolder.followIcon.setImageResource(R.drawable.ic_unfollow);
        }
    }


    private void unfollowUser(SuggestedUser suggestedUser, View view) {
        if (FollowedIds.ids.contains(suggestedUser.user.id)) {
            // Removes by the index found with indexOf, so the element equal to the id is removed
            // rather than one at that index.
            FollowedIds.ids.remove(FollowedIds.ids.indexOf(suggestedUser.user.id));
        }
        new ScorpApi().unfollowUser(context, 6, suggestedUser.user.id, view);
    }

    private void followUser(SuggestedUser suggestedUser, View view) {
        new ScorpApi().followUserWithView(context, 6, suggestedUser.user.id, view);
        // Adds the id once, so repeated follows do not duplicate it.
        if (!FollowedIds.ids.contains(suggestedUser.user.id)) {
            FollowedIds.ids.add(suggestedUser.user.id);
        }
    }



    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return users.size() + 1;
    }

    private RecyclerView.ViewHolder createHeaderViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_header, parent, false);
        return new HeaderViewHolder(view, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, false);
    }

    private static final int TYPE_USER = 1;
    private static final int TYPE_HEADER = 2;

    private int toUserIndex(int position) {
        // Shifts past the header, so row 1 shows users.get(0).
        return position - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_USER;
        }
    }

    private void maybeLoadMore(int position) {
        // Loads the next page when there are more than 10 rows, no request is pending and fewer
        // than 8 rows remain: with 20 rows, binding position 13 gives 20 - 13 = 7 and triggers it.
        if (getItemCount() > 10 && !loading && getItemCount() - position < 8) {
            loadMoreUsers();
        }
    }

    private void loadMoreUsers() {
        FacebookFriendRequest request = new FacebookFriendRequest();
        request.meta = response.meta;
        // A null meta means there is no further page; nothing is requested and loading stays
        // false.
        if (response.meta == null) {
            return;
        } else {
            request.meta = response.meta;
        }
        // The request carries the current Facebook session's token.
        request.fb_token = AccessToken.getCurrentAccessToken().getToken();
        // Set before the request so later binds start no second one until onLikersLoaded or
        // onLikersFailed clears it.
        loading = true;
        new ScorpApi().getFacebookFriends(context, request, this);
    }

    @Override
    public void onLikersLoaded(LikersResponse likersResponse) {
        loading = false;
        // Stores the new cursor for the next page before appending its users.
        response.meta = likersResponse.meta;
        users.addAll(likersResponse.users);
        // Points the loaded response at the same users list this adapter holds.
        likersResponse.users = users;

        notifyDataSetChanged();
    }

    @Override
    public void onLikersFailed() {
        // Only clears the flag, so a later bind near the end asks for the page again.
        loading = false;
    }


    /**
     * Does nothing while clickDisabled is set. It tries to show the profile fragment in
     * MainActivity; if that throws, for instance because the context is not a MainActivity, it
     * starts ProfileActivity with the id as the user_id extra.
     */
    private void openProfile(int profileId) {
        if (clickDisabled)
            return;
        try {
            NewProfileFragment newProfileFragment = NewProfileFragment.newInstance(profileId);
            ((MainActivity) context).showFragment(newProfileFragment, true);
        } catch (Exception e) {
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("user_id", profileId);
            context.startActivity(intent);
        }
    }


}
