/*
 * Lays out a row of circular tiles: a boost tile at position 0, one tile per user in the middle,
 * and a refresh tile at the last position. An item at position p in the middle maps to users[p -
 * 1]. While a boost is active, a single static CountDownTimer ticks once per second. Each tick
 * writes the remaining seconds back into boostStatus and rebinds position 0, which redraws the
 * countdown text. Clicks on tiles and the end of the countdown are reported through
 * ShuffleListener.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.network.responsemodels.BoostButton;
import com.lordavex.network.responsemodels.BoostStatus;
import com.lordavex.network.responsemodels.Owner;
import com.lordavex.utils.Utils;
import com.lordavex.views.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ShuffleAdapter extends RecyclerView.Adapter {

	public static class ShuffleViewHolder extends RecyclerView.ViewHolder {

		public  LinearLayout rootView;
		public  CircleImageView userImage;
		public  TextView userName;
		public  ImageView boostIcon;
		public  ImageView highlight;
		public  LinearLayout highlightBorder;

		public ShuffleViewHolder(View v) {
			super(v);

			rootView = (LinearLayout) v.findViewById(R.id.rootView);
			userImage = (CircleImageView) v.findViewById(R.id.imgUser);
			userName = (TextView) v.findViewById(R.id.txUserName);
			boostIcon = (ImageView) v.findViewById(R.id.boostIcon);
			highlight = (ImageView) v.findViewById(R.id.imgHighlight);
			highlightBorder = (LinearLayout) v.findViewById(R.id.imgUserHighlightBorder);
		}

		/**
		 * Highlighted tiles get a 2dp white border, a highlight background and a visible highlight
		 * icon. Plain tiles get a 1dp gray border and no background.
		 */
		public void setHighlighted(boolean shouldHighlight) {
			if(!shouldHighlight){
				highlight.setVisibility(View.INVISIBLE);
				userImage.setBorderWidth(Utils.getInstance().dpToPx(1.0F, rootView.getContext()));
				userImage.setBorderColorResource(R.color.light_gray_header_color);
				highlightBorder.setBackground(null);
			}else{
				highlightBorder.setBackgroundResource(R.drawable.shuffle_highlighted_circle_image);
				userImage.setBorderWidth(Utils.getInstance().dpToPx(2.0F, rootView.getContext()));
				userImage.setBorderColorResource(R.color.white);
				highlight.setVisibility(View.VISIBLE);
			}
		}
	}

	private ArrayList<Owner> users;
	private Context context;
	private BoostButton boostButton;
	private BoostStatus boostStatus;
	private LinearLayoutManager layoutManager;
	private ShuffleListener listener;
	private String refreshIconUrl;
	/**
	 * Static, so a single countdown is shared by every ShuffleAdapter instance.
	 */
	private static CountDownTimer timer;

	public ShuffleAdapter(ArrayList<Owner> users, BoostButton boostButton, BoostStatus boostStatus, String refreshIconUrl,
			Context context) {
		this.users = users;
		this.boostButton = boostButton;
		this.boostStatus = boostStatus;
		this.refreshIconUrl = refreshIconUrl;
		this.context = context;

		// Stops a countdown left running by an earlier adapter, so it no longer rebinds or calls
		// onTimeUp on that adapter.
		cancelTimer();
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public void setListener(ShuffleListener listener) {
		this.listener = listener;
	}

	@Override
	public ShuffleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_shuffle_user_layout, parent, false);
		ShuffleViewHolder holder = new ShuffleViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((ShuffleViewHolder) holder, position);
	}

	public void bindHolder(final ShuffleViewHolder holder, final int position) {
		// Holders are recycled, so every visual property is reset before the branch for this
		// position sets its own.
		holder.setHighlighted(false);
		holder.highlight.setVisibility(View.INVISIBLE);
		holder.userName.setVisibility(View.GONE);
		holder.boostIcon.setVisibility(View.GONE);
		holder.userName.setTextColor(context.getResources().getColor(R.color.black));
		holder.userName.setTypeface(Typeface.DEFAULT);
		try{
			// Position 0 checks users[0] as well, so a null first user leaves the boost tile blank
			// too. At the last position the index equals the list size and the lookup throws; the
			// exception is swallowed so the refresh tile is still drawn, which also covers an
			// empty list.
			if(users.get(position == 0 ? 0 : position - 1) == null){
				holder.userImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
				return;
			}
		}catch(IndexOutOfBoundsException e){

		}

		if (position == 0) {
			// Boost
			holder.userName.setTextColor(context.getResources().getColor(R.color.colorAccent));
			holder.userName.setTypeface(Typeface.DEFAULT_BOLD);
			if (boostStatus.active) {
				// remaining_time is in seconds. Example: 125 becomes 125000 ms, which gives 2
				// minutes and 125 - 120 = 5 seconds, shown as "02:05" followed by the minutes
				// label.
				long millis = boostStatus.remaining_time * 1000;
				String b = String.format(Locale.getDefault(), "%02d:%02d %s",
						TimeUnit.MILLISECONDS.toMinutes(millis),
						TimeUnit.MILLISECONDS.toSeconds(millis)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
						context.getString(R.string.time_minutes));
				holder.userName.setText(b);

				// Starts the countdown only when none is running; each tick rebinds this tile, and
				// this check keeps those rebinds from restarting it.
				if (timer == null)
					startTimer();

				Picasso.with(context).load(R.drawable.ic_shuffle_boost)
						.error(R.drawable.profile_dummy).into(holder.userImage);
				holder.boostIcon.setVisibility(View.GONE);
			} else {
				holder.userName.setText(boostButton.text);
				if (boostButton.icon != null) {
					Picasso.with(context).load(boostButton.icon)
							.error(R.drawable.profile_dummy).into(holder.userImage);
				} else {
					Picasso.with(context).load(R.drawable.profile_dummy).into(holder.userImage);
				}
				holder.boostIcon.setVisibility(View.VISIBLE);
			}

			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onBoostClick(boostStatus.active);
					}
				}
			});

			// Called on every bind of the boost tile, which includes the once-per-second rebinds
			// from the timer.
			if (listener != null) {
				listener.onBind();
			}
		} else if (position == getItemCount() - 1) {
			// Refresh
			holder.userName.setVisibility(View.GONE);
			holder.userName.setText("");

			if (refreshIconUrl != null) {
				Picasso.with(context).load(refreshIconUrl)
						.error(R.drawable.ic_refresh).into(holder.userImage);
			} else {
				Picasso.with(context).load(R.drawable.ic_refresh).into(holder.userImage);
			}

			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// refresh shuffle
					if (listener != null) {
						// Tapping the refresh tile reports the same callback as the countdown
						// finishing.
						listener.onTimeUp();
					}
				}
			});
		} else {
			// User
			final Owner owner = users.get(position - 1);
			// When the owner or its user is null, the tile keeps the reset state from the top of
			// this method.
			if (owner != null && owner.user != null) {

				holder.userName.setText(owner.user.username);

				if (owner.small_picture != null) {
					Picasso.with(context).load(owner.small_picture)
							.error(R.drawable.profile_dummy).into(holder.userImage);
				} else {
					Picasso.with(context).load(R.drawable.profile_dummy).into(holder.userImage);
				}

				holder.rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onUserClick(owner);
						}
					}
				});
			}
		}
	}

	/** Stops the countdown, so that it no longer calls onTimeUp. */
	public void cancelTimer() {
		// Clearing the field lets the timer == null check in bindHolder start a fresh countdown
		// later.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	void startTimer() {
		cancelTimer();

		// Runs for remaining_time seconds and ticks every 1000 ms.
		timer = new CountDownTimer(boostStatus.remaining_time * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				String b = String.format(Locale.getDefault(), "%02d:%02d %s",
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)),
						"dk");

				// Saving the seconds left lets the next bind of position 0 format the current
				// time; notifyItemChanged(0) causes that bind.
				boostStatus.remaining_time = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
				notifyItemChanged(0);

			}

			public void onFinish() {
				if (listener != null)
					listener.onTimeUp();
			}
		}.start();
	}

	@Override
	public int getItemCount() {
		// Adds two tiles, for boost and refresh; a null list yields no tiles at all.
		if(users != null) {
			return users.size() + 2;
		}
		return 0;
	}

	public ArrayList<Owner> getUsers() {
		return users;
	}

	/**
	 * onTimeUp serves both the countdown's end and taps on the refresh tile.
	 */
	public interface ShuffleListener {
		void onTimeUp();

		void onUserClick(Owner user);

		void onBoostClick(Boolean isActive);

		void onBind();
	}


}
