/*
 * Fills a ListView row for each suggested user, reusing inflated rows through a holder kept in the
 * view's tag. Each row shows the user's small picture over a position-dependent background, plus a
 * bold "@username" with the full name in small text below it. The text is black or white depending
 * on the lightTheme flag.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.Utils;
import com.lordavex.views.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SuggestedUserAdapter extends ArrayAdapter<SuggestedUser> {

	private LayoutInflater inflater;
	/**
	 * True gives white name text, false gives black.
	 */
	private final boolean lightTheme;

	/**
	 * Caches the child views looked up once per inflated row, so recycled rows skip findViewById.
	 */
	private static class UserViewHolder {

		public final LinearLayout rootView;
		public final CircleImageView userImage;
		public final TextView userName;

		private UserViewHolder(LinearLayout rootView, CircleImageView userImage,
							   TextView userName) {
			this.rootView = rootView;
			this.userImage = userImage;
			this.userName = userName;
		}

		public static UserViewHolder create(LinearLayout rootView) {

			CircleImageView userImage = (CircleImageView) rootView.findViewById(R.id.imgUser);
			TextView txUserName = (TextView) rootView.findViewById(R.id.txUserName);

			return new UserViewHolder(rootView, userImage, txUserName);
		}
	}

	private final Context context;

	public SuggestedUserAdapter(Context context, List<SuggestedUser> objects, boolean lightTheme) {
		// Passes resource id 0 because getView inflates its own layout.
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.lightTheme = lightTheme;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder;
		// New rows are inflated and tagged with their holder; recycled rows get their holder back
		// from the tag.
		if (convertView == null) {
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.item_search_user, parent, false);
			holder = UserViewHolder.create(itemView);
			itemView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		SuggestedUser user = getItem(position);

		holder.userImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
		// With no picture, the pending load is cancelled and the image cleared, so a recycled row
		// cannot show the previous user's picture and only the background remains.
		if (user.small_picture == null || user.small_picture.equals("")) {
			Picasso.with(context).cancelRequest(holder.userImage);
			holder.userImage.setImageDrawable(null);

		} else {
			Picasso.with(context).load(user.small_picture).into(holder.userImage);
		}
		// The names are inserted into the HTML markup unchanged, so any markup characters in them
		// are parsed as HTML.
		Spanned userNameText = Html.fromHtml("@<b>" + user.user.username + "</b><br/><small>"
				+ user.user.first_name + " " + user.user.last_name + "</small>");

		holder.userName.setText(userNameText);

		if (!lightTheme) {
			holder.userName.setTextColor(Color.BLACK);
		}else{
			holder.userName.setTextColor(Color.WHITE);
		}

		return holder.rootView;
	}

}
