/*
 * Caches the views of one user row with a follow control (profile image, name, bio, follow icon
 * and follow button), found once by create().
 */
package com.lordavex.adapters.likers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.views.CircleImageView;

public class FollowUserViewHolder extends RecyclerView.ViewHolder {
    public final CircleImageView profileImage;
    public final ImageView followIcon;
    public final TextView userName;
    public final TextView userBio;
    public final Button followButton;


    private FollowUserViewHolder(View itemView, CircleImageView profileImage, ImageView followIcon, TextView userName, TextView userBio, Button followButton) {
        super(itemView);
        this.profileImage = profileImage;
        this.followIcon = followIcon;
        this.userName = userName;
        this.userBio = userBio;
        this.followButton = followButton;
    }

    public static FollowUserViewHolder create(View itemView) {
        CircleImageView profileImage = (CircleImageView) itemView.findViewById(R.id.imgUserProfile);
        ImageView followIcon = (ImageView) itemView.findViewById(R.id.imgFollow);
        TextView userName = (TextView) itemView.findViewById(R.id.txUserName);
        TextView userBio = (TextView) itemView.findViewById(R.id.txUserBio);
        // findViewById returns null for an id absent from the row layout; that null only surfaces
        // as an error when binding code uses the field.
        Button followButton = (Button) itemView.findViewById(R.id.btnfollow_friend);

        return new FollowUserViewHolder(itemView, profileImage, followIcon, userName, userBio, followButton);
    }
}
