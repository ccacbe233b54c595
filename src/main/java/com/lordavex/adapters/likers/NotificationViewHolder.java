/*
 * Caches the views of one notification row: the user's image and text, a post area with a Volley
 * network image and topic, follow and icon images, and a touch area, all found once by create().
 * The root is kept as rootView as well as itemView.
 */
package com.lordavex.adapters.likers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.lordavex.R;
import com.lordavex.views.CircleImageView;

public class NotificationViewHolder extends RecyclerView.ViewHolder {

    public final CircleImageView profileImage;
    public final NetworkImageView postImage;
    public final TextView notificationText;
    public final TextView postTopic;
    public final ImageView followButton;
    public final ImageView icon;
    public final RelativeLayout userInfoLayout;
    public final ViewGroup postLayout;
    public final View touchableView;
    public final View rootView;

    /**
     * The parameter order differs from the field order above, and several parameters share a type,
     * so a swapped argument in create() still compiles but binds the wrong view.
     */
    private NotificationViewHolder(View rootView, RelativeLayout userInfoLayout, View touchableView,
                                   CircleImageView profileImage, TextView notificationText,
                                   NetworkImageView postImage, TextView postTopic,
                                   ViewGroup postLayout,
                                   ImageView followButton, ImageView icon) {
        super(rootView);
        this.userInfoLayout = userInfoLayout;
        this.profileImage = profileImage;
        this.notificationText = notificationText;
        this.postImage = postImage;
        this.postTopic = postTopic;
        this.postLayout = postLayout;
        this.touchableView = touchableView;
        this.rootView = rootView;
        this.followButton = followButton;
        this.icon = icon;
    }

    public static NotificationViewHolder create(View inflatedView) {
        RelativeLayout userInfoLayout = (RelativeLayout) inflatedView.findViewById(R.id.lytUserInfo);
        CircleImageView profileImage = (CircleImageView) inflatedView.findViewById(R.id.imgUserProfile);
        TextView notificationText = (TextView) inflatedView.findViewById(R.id.txNotificationText);
        NetworkImageView postImage = (NetworkImageView) inflatedView.findViewById(R.id.imgPost);
        TextView postTopic = (TextView) inflatedView.findViewById(R.id.txPostTopic);

        // Looked up as a plain ViewGroup, so the layout may use any container type for this id.
        ViewGroup postLayout = (ViewGroup) inflatedView.findViewById(R.id.lytPost);

        View touchableView = inflatedView.findViewById(R.id.touchableView);

        // Both are ImageViews; the follow control here is an image, not a Button.
        ImageView followButton = (ImageView) inflatedView.findViewById(R.id.btnFollow);
        ImageView icon = (ImageView) inflatedView.findViewById(R.id.btnIcon);


        return new NotificationViewHolder(inflatedView, userInfoLayout, touchableView,
                profileImage, notificationText, postImage, postTopic, postLayout,
                followButton,
                icon);
    }
}
