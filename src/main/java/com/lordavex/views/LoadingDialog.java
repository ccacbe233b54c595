/*
 * Shows a small centred loading popup with an optional profile picture, two tinted spinners and a
 * text line that callers update with a percentage through the ProgressListener callback. The
 * constructor only stores the context and image URL. onCreate inflates the layout, loads the
 * picture and sizes the window, so updateProgress works only after the dialog has been created.
 */
package com.lordavex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.utils.DialogManager;
import com.squareup.picasso.Picasso;

public class LoadingDialog extends Dialog implements DialogManager.ProgressListener {

	String imageUrl;
	Context context;
	TextView progressText;

	public LoadingDialog(Context context, String imageUrl) {
		super(context);
		this.context = context;
		this.imageUrl = imageUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.snapvideoloadingdialog_hud);

		ImageView profile = (ImageView) findViewById(R.id.imgUserProfile);
		progressText = findViewById(R.id.progress_textview);

		// A null URL hides the picture with GONE, so it takes no space in the layout; otherwise
		// Picasso fills it asynchronously.
		if (imageUrl != null) {
			Picasso.with(context).load(imageUrl).into(profile);
			profile.setVisibility(View.VISIBLE);
		} else {
			profile.setVisibility(View.GONE);
		}

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		window.setDimAmount(.5f);
		// Copying the current attributes first keeps the window's other settings while width,
		// height and gravity are overridden, which makes the popup a square of snap_hud_size on
		// each side.
		lp.copyFrom(window.getAttributes());
		lp.width = (int) context.getResources().getDimension(R.dimen.snap_hud_size);
		lp.gravity = Gravity.CENTER;
		lp.height = (int) context.getResources().getDimension(R.dimen.snap_hud_size);
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ProgressBar progressBar = findViewById(R.id.progress_bar);
		ProgressBar progressBar1 = findViewById(R.id.progress_bar1);
		// SRC_IN keeps each spinner's shape but replaces its colour, and a bar with no
		// indeterminate drawable is left untinted.
		if (progressBar.getIndeterminateDrawable() != null) {
			progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.fire_engine_red), PorterDuff.Mode.SRC_IN);
		}
		if (progressBar1.getIndeterminateDrawable() != null) {
			progressBar1.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.dark_tangerine), PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void updateProgress(int progress) {
		// progressText is assigned in onCreate, so calling this earlier throws a
		// NullPointerException; for progress 42 the text is the loading string, a line break, then
		// %42.
		progressText.setText(context.getString(R.string.snap_video_loading) + "\n%" + progress);
	}
}
