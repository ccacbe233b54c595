/*
 * ArrayAdapter that shows each Topic as a row with its post count and title. A HeadlineViewHolder
 * is stored in each row's tag, so views are looked up only when a row is first inflated and
 * recycled rows reuse them. The resource id given to the superclass is 0 because getView inflates
 * item_camera_new_headline itself.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.network.responsemodels.Topic;

import java.util.List;

public class HeadlineAdapter extends ArrayAdapter<Topic>{
    private LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HeadlineViewHolder viewHolder;
        if (convertView == null) {
            // The cast requires the layout's root to be a RelativeLayout. The holder is tagged on
            // the view so later calls with this convertView skip inflation.
            convertView = inflater.inflate(R.layout.item_camera_new_headline, parent, false);
            viewHolder = HeadlineViewHolder.create((RelativeLayout) convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeadlineViewHolder) convertView.getTag();
        }
        Topic item = getItem(position);
        // Concatenating with "" turns the count into text. An int passed directly to setText would
        // be read as a string resource id.
        viewHolder.postCountView.setText( item.post_count + "");
        viewHolder.headlineView.setText(item.title);

        // root is the same view that was inflated or reused as convertView.
        return viewHolder.root;

    }

    private static class HeadlineViewHolder {
        public final RelativeLayout root;
        public final TextView postCountView;
        public final TextView headlineView;

        private HeadlineViewHolder(RelativeLayout root, TextView postCountView, TextView headlineView) {
            this.root = root;
            this.postCountView = postCountView;
            this.headlineView = headlineView;
        }

        /**
         * Looks up the count and title views once, by their ids in the row layout.
         */
        public static HeadlineViewHolder create(RelativeLayout root) {
            TextView postCount = (TextView) root.findViewById(R.id.txPostCount);
            TextView headlineView = (TextView) root.findViewById(R.id.txHeadline);
            return new HeadlineViewHolder(root, postCount, headlineView);
        }
    }


    public HeadlineAdapter(Context context, List<Topic> topics) {
        super(context, 0, topics);
        inflater = LayoutInflater.from(context);
    }










}
