/*
 * Caches every view of one feed post row: a background network image with a play icon and touch
 * area, a header, the author's photo, name and share time, a featured label, watch, like and
 * comment counters with their icons, and comment layouts. create() performs all lookups once and
 * hands them to a single positional constructor.
 */
package com.lordavex.adapters.likers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.lordavex.R;
import com.lordavex.views.CircleImageView;

public class PostViewHolder extends RecyclerView.ViewHolder {
    public final NetworkImageView backImage;

    public final View touchableView;
    public final TextView headerText;
    public final TextView shareCount;
    public final ImageButton moreOptions;

    public final CircleImageView profileImage;
    public final TextView userName;
    public final TextView shareHour;
    public final TextView featuredText;
    public final LinearLayout commentCountLayout;

    /**
     * Unlike the final fields, these can be reassigned after construction by code that binds the
     * row.
     */
    public View headerLayout;
    public LinearLayout nameLayout;

    public TextView watchCountText;
    public TextView likeCountText;
    public TextView commentCountText;
    public ImageView likeIcon;
    public ImageView watchIcon;
    public ImageView commentIcon;
    public final LinearLayout commentWithTextLayout;

    public ImageView playIcon;

    /**
     * The 21 parameters are positional and many share a type, such as the TextViews and
     * ImageViews, so reordering arguments here or in create() still compiles but wires counters or
     * labels to the wrong view.
     */
    private PostViewHolder(View itemView, View touchableView, TextView headerText, TextView shareCount, ImageButton moreOptions, CircleImageView profileImage, TextView userName, TextView shareHour, TextView featuredText, LinearLayout commentCountLayout, NetworkImageView backImage, TextView watchCountText, TextView likeCountText, TextView commentCountText, ImageView likeIcon, ImageView watchIcon, ImageView commentIcon, LinearLayout nameLayout, View headerLayout, ImageView playIcon, LinearLayout commentWithTextLayout) {
        super(itemView);
        this.touchableView = touchableView;
        this.headerText = headerText;
        this.shareCount = shareCount;
        this.moreOptions = moreOptions;
        this.profileImage = profileImage;
        this.userName = userName;
        this.shareHour = shareHour;
        this.featuredText = featuredText;
        this.commentCountLayout = commentCountLayout;
        this.backImage = backImage;

        this.watchCountText = watchCountText;
        this.likeCountText = likeCountText;
        this.commentCountText = commentCountText;

        this.likeIcon = likeIcon;
        this.watchIcon = watchIcon;
        this.commentIcon = commentIcon;

        this.nameLayout = nameLayout;
        this.headerLayout = headerLayout;

        this.playIcon = playIcon;

        this.commentWithTextLayout = commentWithTextLayout;
    }

    public static PostViewHolder create(View inflatedView) {
        View touchableView = inflatedView.findViewById(R.id.touchableView);
        TextView headerText = (TextView) inflatedView.findViewById(R.id.txHeader);
        TextView shareCount = (TextView) inflatedView.findViewById(R.id.txShareCount);
        ImageButton moreOptions = (ImageButton) inflatedView.findViewById(R.id.btnMoreOptions);

        // Uses id profilePhoto, unlike the imgUserProfile id used by the other holders in this
        // package.
        CircleImageView profileImage = (CircleImageView) inflatedView.findViewById(R.id.profilePhoto);
        TextView userName = (TextView) inflatedView.findViewById(R.id.txUserName);
        TextView shareHour = (TextView) inflatedView.findViewById(R.id.txShareHour);
        TextView featuredText = (TextView) inflatedView.findViewById(R.id.txFeatured);
        LinearLayout commentCountLayout = (LinearLayout) inflatedView.findViewById(R.id.lytCommentCount);
        // A Volley NetworkImageView, so the background can be loaded from a URL.
        NetworkImageView backImage = (NetworkImageView) inflatedView.findViewById(R.id.backImage);

        // Each counter's text and icon are separate views, so binding code can show, hide or
        // restyle them one by one.
        TextView watchCountText = (TextView) inflatedView.findViewById(R.id.txWatchCount);
        TextView likeCountText = (TextView) inflatedView.findViewById(R.id.txLikeCount);
        TextView commentCountText = (TextView) inflatedView.findViewById(R.id.txCommentCount);

        ImageView likeIcon = (ImageView) inflatedView.findViewById(R.id.imgLikeCount);
        ImageView watchIcon = (ImageView) inflatedView.findViewById(R.id.imgWatchCount);
        ImageView commentIcon = (ImageView) inflatedView.findViewById(R.id.imgCommentCount);

        LinearLayout nameLayout = (LinearLayout) inflatedView.findViewById(R.id.lytName);
        // Found as a plain View, so any view type can carry lytHeader.
        View headerLayout = inflatedView.findViewById(R.id.lytHeader);

        ImageView playIcon = (ImageView) inflatedView.findViewById(R.id.imgPlay);

        LinearLayout commentWithTextLayout = (LinearLayout) inflatedView.findViewById(R.id.lytCommentWithText);


        return new PostViewHolder(inflatedView, touchableView, headerText, shareCount, moreOptions, profileImage, userName, shareHour, featuredText, commentCountLayout, backImage, watchCountText, likeCountText, commentCountText, likeIcon, watchIcon, commentIcon, nameLayout, headerLayout, playIcon, commentWithTextLayout);
    }
}
