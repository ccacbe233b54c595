/*
 * Caches the views of one topic card (its layout, name, count and arrow icon), found once by
 * create().
 */
package com.lordavex.adapters.likers;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.R;

public class TopicViewHolder extends RecyclerView.ViewHolder {
    public final RelativeLayout topicLayout;
    public final TextView topicName;
    public final ImageView arrowIcon;
    public final TextView topicCount;


    private TopicViewHolder(View itemView, RelativeLayout topicLayout, TextView topicName, ImageView arrowIcon,
                            TextView topicCount) {
        super(itemView);
        this.topicLayout = topicLayout;
        this.topicName = topicName;
        this.arrowIcon = arrowIcon;
        this.topicCount = topicCount;
    }

    /**
     * Takes a CardView, so only card roots can be wrapped; the view with id imgDiscover must be a
     * RelativeLayout in the layout, or the cast throws ClassCastException.
     */
    public static TopicViewHolder create(CardView inflatedView) {
        RelativeLayout topicLayout = (RelativeLayout) inflatedView.findViewById(R.id.imgDiscover);
        TextView topicName = (TextView) inflatedView.findViewById(R.id.txTopicName);
        ImageView arrowIcon = (ImageView) inflatedView.findViewById(R.id.rightArrow);
        TextView topicCount = (TextView) inflatedView.findViewById(R.id.txCount);

        return new TopicViewHolder(inflatedView, topicLayout, topicName, arrowIcon, topicCount);
    }
}
