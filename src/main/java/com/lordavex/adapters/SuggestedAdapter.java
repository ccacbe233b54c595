package com.lordavex.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.camera.Screens;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.views.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A strip of suggested users, three per screen width. More users are paged in from
 * feedResponse.suggested.meta.next as binding nears the end.
 */
public class SuggestedAdapter extends RecyclerView.Adapter<SuggestedAdapter.SuggestedViewHolder> implements ScorpApi.SuggestedListener {

    private List<SuggestedUser> suggestedUsers;
    private Context context;
    private FeedResponse feedResponse;
    private boolean loadingMore;

    public SuggestedAdapter(Context context, FeedResponse feedResponse) {
        this.feedResponse = feedResponse;
        // Holds the same list object as feedResponse, so removals and additions here show in that
        // response too.
        this.suggestedUsers = feedResponse.suggested.users;
        this.context = context;
    }

    public void loadMore(final int position) {
        // Requests the next page once more than 3 items exist and the bound position is within 8
        // of the end. For example, with 20 items this happens from position 13 on. loadingMore
        // blocks a second request while one is pending.
        if(getItemCount() > 3 && !loadingMore && getItemCount() - position < 8) {
            loadingMore = true;
            new ScorpApi().getSuggestedUsers(context, feedResponse.suggested.meta.next, this);
        }
    }

    @Override
    public SuggestedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int screenWidth = Screens.getScreenWidth(context);
        // Each cell is a third of the screen width. For example, 1080 px gives 360 px, and any
        // remainder of the integer division is dropped.
        int width = screenWidth / 3;

        View itemView = LayoutInflater.from(context).inflate(R.layout.suggested_user_view, parent,
            false);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = width;
        itemView.setLayoutParams(params);
        SuggestedViewHolder holder = SuggestedViewHolder.create(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(final SuggestedViewHolder holder, int position) {
        final SuggestedUser user = suggestedUsers.get(position);

        holder.userName.setText("@" + user.user.username);
        holder.followerCount.setText(user.user.follower_count + " " + context.getResources().getString(R.string.profile_followers));
        Picasso.with(context).load(user.small_picture).into(holder.userImage);

        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ScorpApi().followUser(context, 2, user.user.id, v, null);
                // The index is looked up at click time instead of using the bound position,
                // because earlier removals shift positions.
                int index = suggestedUsers.indexOf(user);
                suggestedUsers.remove(index);
                notifyItemRemoved(index);
            }
        });
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ScorpApi().declineSuggestedUser(context, user.user.id);
                // Listeners are cleared before the removal so that further taps on this row send
                // no second decline, follow or profile open.
                holder.closeButton.setOnClickListener(null);
                holder.userImage.setOnClickListener(null);
                holder.followButton.setOnClickListener(null);
                int index = suggestedUsers.indexOf(user);
                suggestedUsers.remove(index);
                notifyItemRemoved(index);
            }
        });

        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userIntent = new Intent(context, ProfileActivity.class);
                userIntent.putExtra("user_id", user.user.id);
                context.startActivity(userIntent);
            }
        });

        // Binding drives paging: every bound position is checked against the end of the list.
        loadMore(position);
    }

    @Override
    public int getItemCount() {
        if(suggestedUsers == null)
            return 0;
        return suggestedUsers.size();
    }

    @Override
    public void onSuggestedLoaded(FeedResponse newFeedResponse) {
        loadingMore = false;
        // The next cursor is stored before the duplicate check, so any later request continues
        // from the new page.
        feedResponse.suggested.meta.next = newFeedResponse.suggested.meta.next;
        // If the whole new page is already in the list, it is not added and loadingMore stays
        // true, which stops further requests.
        if(!suggestedUsers.containsAll(newFeedResponse.suggested.users))
            suggestedUsers.addAll(newFeedResponse.suggested.users);
        else
            loadingMore = true;

        // Without a next page, loadingMore stays true and paging ends. In that case the items
        // appended above are not announced through notifyDataSetChanged.
        if(newFeedResponse.suggested.meta.next  != null)
            notifyDataSetChanged();
        else
            loadingMore = true;
    }


    static class SuggestedViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView userImage;
        final TextView userName;
        final TextView followerCount;
        public final Button followButton;
        final ImageView closeButton;

        private SuggestedViewHolder(View root, CircleImageView userImage, TextView userName, TextView followerCount, Button button, ImageView closeButton) {
            super(root);

            this.userImage = userImage;
            this.userName = userName;
            this.followerCount = followerCount;
            this.followButton = button;
            this.closeButton = closeButton;
        }

        public static SuggestedViewHolder create(View root) {

            CircleImageView userImage = (CircleImageView) root.findViewById(R.id.imgUser);
            TextView txUserName = (TextView) root.findViewById(R.id.txUserName);
            TextView txFollowerCount = (TextView) root.findViewById(R.id.txFollowerCount);
            Button btnFollow = (Button) root.findViewById(R.id.btnFollow);
            ImageView btnCloseFollow = (ImageView) root.findViewById(R.id.btnCloseFollow);

            return new SuggestedViewHolder(root, userImage, txUserName, txFollowerCount, btnFollow, btnCloseFollow);
        }
    }
}
