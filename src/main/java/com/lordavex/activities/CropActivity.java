/*
 * Lets the user pick a square region of an image, rotate it, and save the result as a 750x750 PNG
 * in the app's private files. onCreate decodes the image from either a "path" extra, downsampled
 * by loadScaledBitmap and turned upright from its EXIF data, or a "uriPath" extra read through the
 * content resolver. It then wires the three buttons. Choosing crops and scales the selection and
 * hands it to CropTask, which writes the file off the main thread and finishes with RESULT_OK.
 * Rotating replaces the displayed bitmap, and cancel, back or an error finish with
 * RESULT_CANCELED.
 */
package com.lordavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.lordavex.R;
import com.lordavex.imagecropper.ImageCropView;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * create an instance of this activity, to allow the user to crop a selected image.<br>
 * It also has minimal image-editing capabilities
 */
public class CropActivity extends Activity {

    private Button cancelButton;
    private Button rotateButton;
    private Button chooseButton;
    private ImageCropView cropView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        // A restored instance is only logged; the image is still rebuilt from the intent extras as
        // on a first start.
        if (savedInstanceState != null) {
            LogManager.getInstance().logCrash("CROP_ACTIVITY", "ON_CREATE/SAVED_INSTANCE_STATE_NOT_NULL", this);
        }

        cropView = (ImageCropView) findViewById(R.id.image);
        chooseButton = (Button) findViewById(R.id.edit_picture_choose);
        rotateButton = (Button) findViewById(R.id.edit_picture_rotate);
        cancelButton = (Button) findViewById(R.id.edit_picture_cancel);

        // get the image file path
        Intent intent = getIntent();
        Bitmap bitmapToRotate = null;
        Bitmap mBitmap = null;
        // With a "path" extra, only EXIF orientations 90 and 180 produce a rotated copy. Any other
        // tag, or an IOException reading EXIF, leaves mBitmap null, so the unrotated
        // bitmapToRotate is shown below.
        if (intent.hasExtra("path")) {
            String path = intent.getStringExtra("path");
            File f = new File(path);

            bitmapToRotate = loadScaledBitmap(f, 750, 750);

            // rotate bitmap according to exif data
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
                int orientation;
                orientation =
                        exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mBitmap = rotateBitmap(bitmapToRotate, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mBitmap = rotateBitmap(bitmapToRotate, 180);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (intent.hasExtra("uriPath")) {
            // A "uriPath" extra is decoded at full size, with no downsampling and no EXIF
            // rotation. A stream that cannot be opened leaves both bitmaps null.
            Uri uriPath = Uri.parse(intent.getStringExtra("uriPath"));
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uriPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (is != null) {
                mBitmap = BitmapFactory.decodeStream(is);
                closeQuietly(is);
            }
        } else {
            finish();
        }
        // The rotated copy wins when one exists; otherwise the decoded bitmap (possibly null) is
        // shown as is.
        if (mBitmap != null) {
            cropView.setImageBitmap(mBitmap);
        } else {
            cropView.setImageBitmap(bitmapToRotate);
        }

        // Locks the selection to a square, matching the 750x750 output made on choose.
        cropView.setAspectRatio(1, 1);
        // choose button: crop, scale and save the selected area
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the view reports a scale change in progress.
                // createScaledBitmap can return the source itself when it is already 750x750, so
                // src is recycled only when a distinct copy was made.
                if (!cropView.isChangingScale()) {
                    try {
                        Crashlytics.log(Log.ERROR, "CROPACTIVITY", "get cropped image - changing scale");
                        Bitmap src = cropView.getCroppedImage();
                        Bitmap scaled = Bitmap.createScaledBitmap(src, 750, 750, true);
                        if (scaled != src) {
                            src.recycle();
                        }

                        CropTask cropTask = new CropTask();
                        cropTask.execute(scaled);

                    } catch (Exception e) {
                        // Any failure while cropping or scaling is reported to Crashlytics and
                        // shows an error dialog whose button cancels the activity.
                        Crashlytics.logException(e);
                        DialogManager.getInstance().showCallbackDialog(R.string.error_warning, CropActivity.this, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the view always holds a CroppedBitmapDrawable. Each tap rotates
                // the shown image by 90 degrees into a new bitmap. The old bitmap is recycled only
                // after the view holds the new one.
                if (cropView != null && cropView.getDrawable() != null) {
                    com.lordavex.imagecropper.CroppedBitmapDrawable croppedBitmapDrawable = (com.lordavex.imagecropper.CroppedBitmapDrawable) cropView.getDrawable();
                    Bitmap source = croppedBitmapDrawable.getBitmap();
                    Bitmap local_rotatedBitmap = rotateBitmap(source, 90);
                    cropView.setImageBitmap(local_rotatedBitmap);
                    source.recycle();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Decodes in two passes: first only the bounds, to pick a power-of-two inSampleSize, then the
     * pixels at that sample size. The result stays at or above the requested size where possible.
     * Returns null if the file cannot be opened.
     */
    public Bitmap loadScaledBitmap(File file, int dWidth, int dHeight) {
        try {
            BitmapFactory.Options o;
            // Decode image size
            o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream in = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                closeQuietly(in);
            }

            // Doubles scale while halving once more still leaves both sides at least the target.
            // Example: 3000x2000 with 750x750: scale 1 gives 1500/1000, both at least 750, so
            // scale becomes 2. Then 750/500 fails on height, so the image decodes at about
            // 1500x1000.
            int scale = 1;
            while (o.outWidth / scale / 2 >= dWidth &&
                    o.outHeight / scale / 2 >= dHeight) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, o2);
            } finally {
                closeQuietly(in);
            }
        } catch (FileNotFoundException ignored) {
        }

        return null;
    }

    /**
     * Swallows only the IOException from close, so a failed close never hides the decode result or
     * the original exception.
     */
    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogManager.getInstance().logCrash("CROP_ACTIVITY", "ON_RESUME", CropActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogManager.getInstance().logCrash("CROP_ACTIVITY", "ON_PAUSE", CropActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Frees the displayed bitmap before the activity goes away. The isRecycled check avoids
        // recycling twice.
        if (cropView != null && cropView.getDrawable() != null) {
            com.lordavex.imagecropper.CroppedBitmapDrawable croppedBitmapDrawable = (com.lordavex.imagecropper.CroppedBitmapDrawable) cropView.getDrawable();
            Bitmap source = croppedBitmapDrawable.getBitmap();
            if (source != null && !source.isRecycled()) {
                source.recycle();
            }
        }
        super.onDestroy();
        LogManager.getInstance().logCrash("CROP_ACTIVITY", "ON_DESTROY", CropActivity.this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Don't forget to recycle the old bitmap
     *
     * @param source a bitmap image to be rotated
     * @param angle  the angle of rotation
     * @return null if source is null or recycled, a new bitmap otherwise
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        // Returns null rather than throwing for a missing or recycled source, so callers must cope
        // with a null bitmap. The source is left untouched for the caller to recycle.
        if (source == null || source.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Uses the full source area with filtering on; a 90-degree turn swaps width and height,
        // e.g. 1500x1000 becomes 1000x1500.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Saves the cropped bitmap on a background thread. Buttons are disabled for the duration so no
     * second save or rotate can start meanwhile.
     */
    private class CropTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            chooseButton.setEnabled(false);
            cancelButton.setEnabled(false);
            rotateButton.setEnabled(false);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return saveBitmap(params);
        }

        /**
         * Writes a PNG to the app-private file "bitmap.png", replacing any earlier one. The
         * quality value does not matter for lossless PNG. The bitmap is then recycled and its
         * reference returned only as a non-null success marker. Any exception yields null.
         */
        protected Bitmap saveBitmap(Bitmap... params) {
            Bitmap bitmap;
            try {
                bitmap = params[0];
                FileOutputStream fos = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
                bitmap.recycle();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            handleResult(result);
        }

        /**
         * Success sets RESULT_OK with no data intent and finishes. On failure the buttons are
         * re-enabled so the user can try again.
         */
        protected void handleResult(Bitmap bitmap) {
            if (bitmap != null) {
                setResult(RESULT_OK);
                finish();
            }
            chooseButton.setEnabled(true);
            cancelButton.setEnabled(true);
            rotateButton.setEnabled(true);
        }
    }
}
