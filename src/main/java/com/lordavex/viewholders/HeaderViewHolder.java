package com.lordavex.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavex.R;

/**
 * First row of a list (layout recycler_header). TYPE_HEADER_WITH_SCORP_BUTTON shows the record
 * button, which the adapter wires; TYPE_NO_HEADER hides it, so the row shows nothing.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public enum HeaderType {
        TYPE_NO_HEADER,
        TYPE_HEADER_WITH_SCORP_BUTTON
    }

    public View recordButton;

    public HeaderViewHolder(View itemView, HeaderType type, Context context, boolean isMainFeed) {
        super(itemView);
        recordButton = itemView.findViewById(R.id.btnRecord);
        recordButton.setVisibility(type == HeaderType.TYPE_HEADER_WITH_SCORP_BUTTON ? View.VISIBLE : View.GONE);
    }
}
