/*
 * Lets the user pick a cover frame from a recorded video and starts the post upload with it. On
 * creation a background task pulls up to fifteen evenly spaced frames from output.mp4 in the video
 * directory. The seek bar then selects which frame fills an image view, and vertical drags shift
 * the video layout between the top and bottom views to choose which band becomes the thumbnail.
 * Sharing scales the chosen frame to the preview size and mirrors it for rotation 270. It then
 * saves original, cropped and 640 × 430 JPEGs in turn, and only after all three saves starts the
 * upload service and returns to the main screen.
 */
package com.lordavex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.network.requestmodels.SendPostRequest;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.services.SendPostService;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.views.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoShareActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Equals THUMBNAIL_WIDTH / THUMBNAIL_HEIGHT (640 / 430 ≈ 1.488), so the on-screen thumbnail
     * box and the bitmap crop share the final thumbnail's shape.
     */
    private static final float THUMBNAIL_ASPECT_RATIO = 1.4883721f;
    private static final int THUMBNAIL_WIDTH = 640;
    private static final int THUMBNAIL_HEIGHT = 430;
    /**
     * Divides the drag distance in moveVideo; at 1 a finger move of n pixels shifts the margins by
     * n pixels.
     */
    private static final float SCALE_FACTOR = 1f;
    private static final int THUMBNAIL_COUNT = 15;
    /**
     * Video length from the "video_length" extra; generateThumbnails multiplies its sampling step
     * by 1000 for getFrameAtTime's microseconds, so it is handled as milliseconds.
     */
    int duration;
    private ImageView videoRecorderBtnRetake;
    private SeekBar videoUploadFrameBar;
    private Button videoUploadBtnShare;
    private RelativeLayout videoLayout;
    private int screenWidth;
    private View thumbView;

    private int rotation;
    private int frameTime;
    private boolean seekOnProgress;
    private View topView;
    private View bottomView;
    /**
     * Y of the previous touch event; onTouch measures each move against it and then replaces it.
     */
    private float firstY;
    /**
     * Measured once by the global layout listeners in initViews; moveVideo uses the two heights as
     * the margin limits.
     */
    private int topHeight;
    private int topWidth;
    private int bottomWidth;
    private int bottomHeight;
    private ImageView frameImage;
    private String videoDirPath;
    private SendPostRequest newPostRequest;
    /**
     * Filled on the ThumbnailTask background thread and indexed by seek bar progress; the UI reads
     * it after the task finishes.
     */
    private List<Bitmap> frames;

    private void findViews() {
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        videoRecorderBtnRetake = (ImageView) findViewById(R.id.video_recorder_btn_retake);
        videoUploadFrameBar = (SeekBar) findViewById(R.id.video_upload_frame_bar);
        videoUploadBtnShare = (Button) findViewById(R.id.video_upload_btn_share);
        topView = findViewById(R.id.topView);
        bottomView = findViewById(R.id.bottomView);
        thumbView = findViewById(R.id.thumbnailView);
        // Mirrors the preview horizontally for rotation 270; sharePost applies the same flip to
        // the saved frame so the output matches what was shown.
        if (rotation == 270) {
            videoLayout.setScaleX(-1.0f);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Select_Thumbnail_Open", null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_share);
        rotation = getIntent().getExtras().getInt("rotation");
        duration = getIntent().getExtras().getInt("video_length");
        frames = new ArrayList<>();
        // Started before the views are looked up, which still works because onPostExecute runs on
        // the main thread only after onCreate returns, by which time frameImage and the seek bar
        // exist.
        new ThumbnailTask().execute();
        findViews();
        initViews();
        initImageView();
        videoDirPath = Utils.getInstance().getVideoDirectory(VideoShareActivity.this);
        setTitle();
    }

    private void initImageView() {
        // Added last to videoLayout, so it draws above the layout's earlier children; CENTER_CROP
        // fills the layout without distortion.
        frameImage = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameImage.setLayoutParams(params);
        frameImage.setBackgroundColor(Color.RED);
        videoLayout.addView(frameImage);
    }

    @Override protected void onResume() {
        super.onResume();
        // Read again on every resume from the launching intent; startUploadService forwards it to
        // the upload service.
        newPostRequest = (SendPostRequest) getIntent().getExtras().getParcelable("request_json");
    }

    private void setTitle() {
    }

    private void initViews() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
        // Keeps the thumbnail box at the thumbnail shape across the full screen width, e.g. 1080
        // px wide gives 1080 / 1.488 = 725 px tall.
        params.height = (int) (screenWidth / THUMBNAIL_ASPECT_RATIO);
        thumbView.setLayoutParams(params);
        findViewById(R.id.touchableView).setOnTouchListener(this);
        // Sizes are known only after layout, so each listener records them on the first pass and
        // removes itself; removeGlobalOnLayoutListener is the older name used below API 16.
        findViewById(R.id.topView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                topWidth = findViewById(R.id.topView).getWidth();
                topHeight = findViewById(R.id.topView).getMeasuredHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(R.id.topView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    findViewById(R.id.topView).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        findViewById(R.id.bottomView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                bottomWidth = findViewById(R.id.bottomView).getWidth();
                bottomHeight = findViewById(R.id.bottomView).getMeasuredHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(R.id.bottomView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    findViewById(R.id.bottomView).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        videoRecorderBtnRetake.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        videoUploadBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sharePost();
            }
        });
        videoUploadFrameBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps directly to a frame index; thumbNailReady sets the bar's maximum
                // to the last index.
                frameImage.setImageBitmap(frames.get(progress));
                LogManager.getInstance().logDebug("SEEKBAR", "" + progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Runs the save chain off the main thread behind a non-cancelable loading dialog that
     * onPostExecute dismisses whether or not the saves succeeded.
     */
    private void sharePost() {
        new AsyncTask<Void, Void, Void>() {
            public LoadingDialog dialog;
            public Bitmap frame;

            @Override protected void onPreExecute() {
                super.onPreExecute();
                dialog = new LoadingDialog(VideoShareActivity.this, null);
                dialog.setCancelable(false);
                dialog.show();
                // Taken on the main thread before the background work, from the frame the seek bar
                // currently points to.
                frame = VideoShareActivity.this.getFrame();
            }

            @Override protected Void doInBackground(Void... voids) {
                Matrix matrix = new Matrix();
                // Mirror horizontally, matching the flipped preview for this rotation
                if (rotation == 270) matrix.preScale(-1.0f, 1.0f);
                // Builds a new bitmap from the scaled frame so that frame can be recycled; with
                // rotation 270 the result is flipped left to right.
                Bitmap bitmapOrg = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
                frame.recycle();
                // Each stage is saved before the next one runs; the first failed save recycles the
                // current bitmap and stops, so the upload starts only when all three files were
                // written.
                if (saveBitmap(bitmapOrg, "frame_original.jpg")) {
                    bitmapOrg = cropBitmap(bitmapOrg);
                    if (saveBitmap(bitmapOrg, "frame_cropped.jpg")) {
                        bitmapOrg = scaleBitmap(bitmapOrg);
                        if (saveBitmap(bitmapOrg, "thumbnail.jpg")) {
                            startUploadService();
                        } else bitmapOrg.recycle();
                    } else bitmapOrg.recycle();
                } else bitmapOrg.recycle();
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // Any exception from dismissing is swallowed so it cannot break the task's
                    // completion step.
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }.execute(null, null, null);
    }

    private void startUploadService() {
        Intent intent = new Intent(this, SendPostService.class);
        intent.putExtra("json", newPostRequest);
        intent.putExtra("rotation", rotation);
        intent.putExtra("width", getIntent().getExtras().getInt("previewWidth"));
        intent.putExtra("height", getIntent().getExtras().getInt("previewHeight"));
        // True only when the extras exist, contain the key and hold true; otherwise false.
        intent.putExtra("fromCreatePostFilter", (VideoShareActivity.this.getIntent().getExtras() != null && VideoShareActivity.this.getIntent().getExtras().containsKey("fromCreatePostFilter") && VideoShareActivity.this.getIntent().getExtras().getBoolean("fromCreatePostFilter")));
        startService(intent);
        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(this);
        // Turns off create_post_on_swipe in the stored welcome response and saves it, guarding
        // every level of the nested settings against null.
        if (welcomeResponse != null && welcomeResponse.settings != null && welcomeResponse.settings.extra_options != null && welcomeResponse.settings.extra_options.create_post_on_swipe != null) {
            welcomeResponse.settings.extra_options.create_post_on_swipe.on = false;
            Scorp.getInstance().saveWelcomeResponse(welcomeResponse, this);
        }
        Intent goToMain = new Intent(this, MainActivity.class);
        // A floating-text behavior of 2 asks MainActivity to change its floating button tooltip
        // visibility.
        if (welcomeResponse != null && welcomeResponse.settings != null && welcomeResponse.settings.extra_options != null && welcomeResponse.settings.extra_options.post_create_button_floating_text != null && welcomeResponse.settings.extra_options.post_create_button_floating_text.behavior == 2) {
            goToMain.putExtra("change_floatingbutton_tooltip_visibility", true);
        }
        // CLEAR_TOP brings back an existing MainActivity and removes the activities above it;
        // finish then closes this screen too.
        goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToMain);
        finish();
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Fixed 640 × 430 output without filtering; after cropBitmap the input already has the
        // thumbnail shape, so only rounding differs.
        return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, false);
    }

    // Crops the thumbnail-shaped band of the frame that is visible inside the layout
    private Bitmap cropBitmap(Bitmap bitmap) {
        int leftCoord = 0;
        int containerHeight = videoLayout.getHeight();
        int containerWidth = videoLayout.getWidth();
        final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        int topMargin = param.topMargin;
        // Maps the screen box to the bitmap: the visible box is centred in the container and
        // topMargin shifts it. Example: container 1080 × 1600 with topMargin 100 gives 800 − 100 −
        // 362 = 338 px, which on a 1280 px tall bitmap is 338 / 1600 × 1280 = 270.
        int topOffset = (containerHeight / 2) - topMargin - ((int) (containerWidth / THUMBNAIL_ASPECT_RATIO)) / 2;
        int topCoord = (int) (((float) topOffset / containerHeight) * (bitmap.getHeight()));
        if (topCoord <= 0) topCoord = 0;
        // Band height follows the bitmap width, e.g. 720 px wide gives 483 px.
        int thumbnailHeight = (int) (bitmap.getWidth() / THUMBNAIL_ASPECT_RATIO);
        // If the band would run past the bottom it is moved up to end at the last row; e.g. top
        // 900 with height 483 on a 1280 px bitmap becomes 797.
        if ((topCoord + thumbnailHeight) > bitmap.getHeight()) {
            topCoord = topCoord - ((topCoord + thumbnailHeight) - bitmap.getHeight());
        }
        return Bitmap.createBitmap(bitmap, leftCoord, topCoord, bitmap.getWidth(), thumbnailHeight);
    }

    private Bitmap getFrame() {
        // Scales the selected thumbnail: the previewHeight extra becomes the width and
        // previewWidth the height, giving the preview size with its axes exchanged.
        Bitmap bitmap = frames.get(videoUploadFrameBar.getProgress());
        int height = getIntent().getExtras().getInt("previewWidth");
        int width = getIntent().getExtras().getInt("previewHeight");
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * Rotates about the origin with filtering; createBitmap sizes the result to the rotated
     * bounds.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Overwrites videoDirPath/name as a JPEG at quality 100 and returns true only when writing and
     * closing succeeded; any exception is printed and yields false.
     */
    private boolean saveBitmap(Bitmap bitmap, String name) {
        boolean saved = false;
        try {
            File myFile = new File(videoDirPath + "/" + name);
            if (myFile.exists()) myFile.delete();
            FileOutputStream out = new FileOutputStream(videoDirPath + "/" + name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    @Override public void onClick(View v) {
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        // A down event only sets the baseline; every later event, including the release, moves the
        // layout by the change since the previous event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            firstY = event.getY();
        } else {
            LogManager.getInstance().logDebug("TOUCH_COORDINATES", "DIFF : " + (firstY - event.getY()));
            moveVideo(firstY - event.getY());
            firstY = event.getY();
        }
        // Returning true consumes the gesture so its later events keep arriving here.
        return true;
    }

    /**
     * diff is previous Y minus current Y, so an upward drag is positive and raises the layout by
     * lowering topMargin and growing bottomMargin equally, e.g. diff 12.7 truncates to 12 and
     * moves both margins by 12.
     */
    private void moveVideo(float diff) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        int topMargin = (param.topMargin);
        int bottomMargin = param.bottomMargin;
        LogManager.getInstance().logDebug("TOUCH_MARGIN", "margin :" + bottomMargin + " top height" + bottomHeight);
        // Once the layout has reached the limit in the drag direction it snaps to it instead:
        // downward stops at topMargin = topHeight, upward at bottomMargin = bottomHeight, with the
        // other margin set to the negated opposite height.
        if ((diff < 0 && topMargin >= topHeight) || (diff > 0 && bottomMargin >= bottomHeight)) {
            if (diff < 0) {
                param.topMargin = topHeight;
                param.bottomMargin = -bottomHeight;
            } else {
                param.topMargin = -topHeight;
                param.bottomMargin = bottomHeight;
            }
            videoLayout.setLayoutParams(param);
        } else {
            param.topMargin = (int) (param.topMargin - (int) diff / SCALE_FACTOR);
            param.bottomMargin = (int) (param.bottomMargin + (int) diff / SCALE_FACTOR);
            videoLayout.setLayoutParams(param);
        }
    }

    private void generateThumbnails() {
        Crashlytics.log(Log.ERROR, "VIDEOUPLOAD", "Generate Thumbnail Video Lenght is " + duration);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(Utils.getInstance().getVideoDirectory(this) + "/output.mp4");
        for (int i = 0; i < THUMBNAIL_COUNT; i++) {
            // Samples at step × i milliseconds, converted to microseconds; e.g. a 30000 ms video
            // gives step 30000 / 15 + 1 = 2001, so the last frame is requested at 28014 ms.
            // OPTION_CLOSEST_SYNC returns the nearest sync frame.
            Bitmap frame = retriever.getFrameAtTime((long) ((duration / THUMBNAIL_COUNT + 1) * i) * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Frames the retriever cannot return are skipped, so the list may hold fewer than
            // fifteen.
            if (frame != null) {
                frames.add(frame);
            }
        }
        try {
            retriever.release();
        } catch (java.io.IOException ignored) {
        }
    }

    private void thumbNailReady() {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Thumbnails_Ready", null);
        // Shows the first frame and limits the seek bar to the frames actually gathered; frames
        // must hold at least one bitmap here.
        frameImage.setImageBitmap(frames.get(0));
        videoUploadFrameBar.setMax(frames.size() - 1);
    }

    /**
     * Shows the progress HUD on the main thread, extracts frames in the background and, back on
     * the main thread, displays them and hides the HUD; its Boolean result is not read.
     */
    class ThumbnailTask extends AsyncTask<Void, Void, Boolean> {

        @Override protected void onPreExecute() {
            super.onPreExecute();
            DialogManager.getInstance().showHud(VideoShareActivity.this);
        }

        @Override protected Boolean doInBackground(Void... params) {
            generateThumbnails();
            return true;
        }

        @Override protected void onPostExecute(Boolean retriever) {
            thumbNailReady();
            DialogManager.getInstance().dismissHud();
        }
    }

    public class seekTask extends AsyncTask<Void, Void, Void> {

        int progress;

        public seekTask(int progress) {
            this.progress = progress;
        }

        @Override protected Void doInBackground(Void... voids) {
            if (!seekOnProgress) {
                seekOnProgress = true;
            }
            return null;
        }
    }
}
