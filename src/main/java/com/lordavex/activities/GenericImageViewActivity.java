/*
 * Shows one zoomable image full screen, loaded by Picasso from the "imgURL" extra. A HUD that can
 * be cancelled covers the load, and cancelling it closes the screen. Success dismisses the HUD;
 * failure dismisses it, shows an error toast and finishes. The close button and back both end the
 * activity.
 */
package com.lordavex.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.lordavex.R;
import com.lordavex.utils.DialogManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GenericImageViewActivity extends BaseActivityWithProgress {

    /**
     * Read from the "snapImage" extra; it only changes which path onBackPressed takes.
     */
    Boolean isSnapImage = false;
    private boolean isSnapInConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_viewer);
        isSnapImage = getIntent().getExtras().getBoolean("snapImage", false);
        String imageURL = getIntent().getExtras().getString("imgURL");
        isSnapInConversation = getIntent().getExtras().getBoolean("snapInConversation");
        final PhotoView imageView = (PhotoView) findViewById(R.id.snappy_image_viewer);

        DialogManager.getInstance().showCancelableHud(this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        Picasso.with(this).load(imageURL).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                DialogManager.getInstance().dismissHud();
            }

            @Override
            public void onError() {
                DialogManager.getInstance().dismissHud();
                Toast.makeText(GenericImageViewActivity.this, GenericImageViewActivity.this.getString(R.string.error_warning), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public String getCrashlyticsName() {
        return "GenericImageViewActivity";
    }


    public void onBackPressed() {
        // Snap images go through showCloseDialog, which finishes directly, so both branches close
        // the screen.
        if (isSnapImage)
            showCloseDialog(null);
        else super.onBackPressed();
    }

    /**
     * Finishes at once without asking for confirmation; onBackPressed passes null for the view.
     */
    public void showCloseDialog(View view) {
        finish();
    }

}
