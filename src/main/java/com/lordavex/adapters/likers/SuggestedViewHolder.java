/*
 * Wraps the SuggestedView of a suggestions row and binds a feed to it as soon as the holder is
 * built.
 */
package com.lordavex.adapters.likers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavex.R;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.views.SuggestedView;

public class SuggestedViewHolder extends RecyclerView.ViewHolder {

    public final SuggestedView suggestedView;

    public SuggestedViewHolder(View itemView, SuggestedView suggestedView, FeedResponse feedResponse) {
        super(itemView);
        this.suggestedView = suggestedView;

        // Binding happens only here, so a recycled holder keeps this feed unless a caller rebinds
        // suggestedView directly.
        suggestedView.feed = feedResponse;
        suggestedView.bindFeed(feedResponse);
    }

    public static SuggestedViewHolder create(View itemView, FeedResponse feedResponse) {
        SuggestedView suggestedView = (SuggestedView) itemView.findViewById(R.id.suggestedView);

        return new SuggestedViewHolder(itemView, suggestedView, feedResponse);
    }
}
