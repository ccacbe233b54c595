package com.lordavex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordavex.R;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows the photo about to be sent in a chat, from the "path" extra or, when the picker gave no
 * file path, the "uriPath" extra. Send writes it to the private file "bitmap.jpeg", which the
 * caller uploads, and returns RESULT_OK with the "imageSource" it was started with. Retake returns
 * RESULT_CANCELED with "shouldRetake" so the caller can pick again.
 */
public class MessagePhotoImagePreviewActivity extends BaseActivity {

    // Longest side of the decoded photo; larger pictures are subsampled to about this size.
    private static final int MAX_IMAGE_SIZE = 1600;

    private Bitmap bitmap;
    private int imageSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_photo_preview);

        imageSource = getIntent().getExtras().getInt("imageSource");
        bitmap = loadBitmap(getIntent().getExtras().getString("path"), getIntent().getExtras().getString("uriPath"));
        if (bitmap == null) {
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.photoPreviewImage)).setImageBitmap(bitmap);

        findViewById(R.id.photoPreviewSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhoto();
            }
        });

        findViewById(R.id.photoPreviewRetake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("shouldRetake", true);
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        findViewById(R.id.photoPreviewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void sendPhoto() {
        try {
            FileOutputStream outputStream = openFileOutput("bitmap.jpeg", MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent data = new Intent();
        data.putExtra("imageSource", imageSource);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads the photo twice: once for its size, once subsampled by a power of two so its longer
     * side is at most about MAX_IMAGE_SIZE. Returns null when neither source can be read.
     */
    private Bitmap loadBitmap(String path, String uriPath) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(path, uriPath, bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            return decode(path, uriPath, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(String path, String uriPath, BitmapFactory.Options options) throws Exception {
        if (path != null) {
            return BitmapFactory.decodeFile(path, options);
        }

        InputStream stream = getContentResolver().openInputStream(Uri.parse(uriPath));
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    @Override
    public String getCrashlyticsName() {
        return "MESSAGE_PHOTO_IMAGE_PREVIEW_ACTIVITY";
    }
}
