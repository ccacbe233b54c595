/*
 * Holds the views of one comment row, looked up once by create() so binding code reads fields
 * instead of searching the layout again. The row's root view also serves as the container.
 */
package com.lordavex.adapters.likers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.views.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    public final TextView userName;
    public final TextView comment;
    public final TextView elapsedTime;
    public final ImageButton moreOptions;
    public final CircleImageView profileImage;
    public final FrameLayout container;


    /**
     * Private, so instances come only from create().
     */
    private CommentViewHolder(View itemView, FrameLayout container, CircleImageView profileImage, TextView userName,
                              TextView comment, TextView elapsedTime, ImageButton moreOptions) {
        super(itemView);
        this.container = container;
        this.profileImage = profileImage;
        this.userName = userName;
        this.comment = comment;
        this.elapsedTime = elapsedTime;
        this.moreOptions = moreOptions;
    }

    public static CommentViewHolder create(View itemView) {
        CircleImageView profileImage = (CircleImageView) itemView.findViewById(R.id.imgUserProfile);
        TextView userName = (TextView) itemView.findViewById(R.id.txUserName);
        TextView comment = (TextView) itemView.findViewById(R.id.txComment);
        TextView elapsedTime = (TextView) itemView.findViewById(R.id.txElapsedTime);
        ImageButton moreOptions = (ImageButton) itemView.findViewById(R.id.btnMoreOptions);

        // The root is cast to FrameLayout, so the comment layout's root must be one or this throws
        // ClassCastException; an id missing from the layout leaves its field null.
        return new CommentViewHolder(itemView, (FrameLayout) itemView, profileImage, userName, comment, elapsedTime, moreOptions);
    }
}
