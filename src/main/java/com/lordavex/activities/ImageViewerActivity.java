package com.lordavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lordavex.R;
import com.lordavex.utils.Scorp;

/**
 * Full-screen viewer of the profile picture. The bitmap is handed over through
 * Scorp.userProfile, which the caller sets before start, and the tapped view grows into the
 * viewer as a shared element.
 */
public class ImageViewerActivity extends BaseActivityWithProgress {

    private static final String TRANSITION_NAME = "image_viewer_image";

    /**
     * position is the index of the image in the set shown. The profile shows a single picture,
     * so its callers pass 0 and the viewer always opens on that picture.
     */
    public static void start(Activity activity, int position, View sharedView) {
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        ViewCompat.setTransitionName(sharedView, TRANSITION_NAME);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView,
                TRANSITION_NAME);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_viewer);

        Bitmap bitmap = Scorp.getInstance().userProfile;
        // Nothing to show when the shared bitmap is gone, for example after the process was
        // restarted.
        if (bitmap == null) {
            finish();
            return;
        }

        ImageView imageView = (ImageView) findViewById(R.id.snappy_image_viewer);
        ViewCompat.setTransitionName(imageView, TRANSITION_NAME);
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public String getCrashlyticsName() {
        return "IMAGE_VIEWER_ACTIVITY";
    }
}
