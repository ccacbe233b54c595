/*
 * Inflates an upload progress layout and exposes its description text and progress bar as public
 * fields that callers update directly.
 */
package com.lordavex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.R;

public class UploadProgressView extends RelativeLayout {


    public TextView description;
    public ProgressBar progressBar;

    public UploadProgressView(Context context) {
        super(context);
        inflate(context, R.layout.view_upload_progress, this);
        setupViews();
    }

    private void setupViews() {
        description = (TextView) findViewById(R.id.progressDecription);
        progressBar = (ProgressBar) findViewById(R.id.uploadProgress);
        Drawable drawable = getResources().getDrawable(R.drawable.bg_progress_drawable);
        progressBar.setProgressDrawable(drawable);
        // With a maximum of 10000, a progress of 5000 fills half the bar, and each unit is one
        // hundredth of a percent.
        progressBar.setMax(10000);
    }
}
