/*
 * Fills a ListView row for each topic, showing its title and its post count followed by a
 * localized label. Inflated rows are reused through a holder stored in the view's tag.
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

public class TopicAdapter extends ArrayAdapter<Topic> {

	private LayoutInflater inflater;

	private static class TopicViewHolder {

		public final RelativeLayout rootView;
		public final TextView titleView;
		public final TextView postCountView;

		/**
		 * The third view is stored as postCountView and receives the count text.
		 */
		private TopicViewHolder(RelativeLayout rootView, TextView titleView,
				TextView toggleButton) {
			this.rootView = rootView;
			this.titleView = titleView;
			this.postCountView = toggleButton;
		}

		public static TopicViewHolder create(RelativeLayout rootView) {
			TextView titleView = (TextView) rootView
					.findViewById(R.id.txTopicName);
			TextView toggleButton = (TextView) rootView
					.findViewById(R.id.txPostCount);
			return new TopicViewHolder(rootView, titleView, toggleButton);
		}
	}

	public TopicAdapter(Context context, List<Topic> objects) {
		// Resource id 0 is passed because getView inflates item_search_topic itself.
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicViewHolder holder;
		// Inflates and tags a holder only for new rows; recycled rows reuse the holder from their
		// tag.
		if (convertView == null) {
			RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.item_search_topic,
					parent, false);
			holder = TopicViewHolder.create(itemView);
			itemView.setTag(holder);
		} else {
			holder = (TopicViewHolder) convertView.getTag();
		}

		Topic item = getItem(position);
		// Example: a post_count of 12 shows as "12 " followed by the topic_post string.
		holder.postCountView.setText(item.post_count + " "
				+ getContext().getResources().getString(R.string.topic_post));
		holder.titleView.setText(item.title);

		return holder.rootView;
	}

}
