/*
 * Lets the user pick a cover frame from a recorded session, position the video vertically behind a
 * fixed thumbnail window, and hand the post off to an upload service. onCreate waits on the
 * "FRAME" queue, then pulls the session's full-size frame paths and compressed bitmaps from
 * FrameManager into the parallel lists frames and compressedFrames. The seek bar indexes both
 * lists to redraw frameImage through the shared GPUImage filter, while touch drags shift
 * videoLayout's margins. On share, sharePost crops the selected frame to the thumbnail window,
 * then scales, filters and saves it before startUploadService launches the service and returns to
 * MainActivity.
 */
package com.lordavex.camera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.R;
import com.lordavex.RecordingModel;
import com.lordavex.activities.MainActivity;
import com.lordavex.network.requestmodels.SendPostRequest;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.services.SendPostServiceWithCameraSwitch;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.ColorFilterHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.FrameManager;
import com.lordavex.utils.queue.QueueManager;
import com.lordavex.views.ProgressHud;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * responsible for showing frames of a recorded video and sending the post to {@link SendPostServiceWithCameraSwitch}
 */
public class VideoShareActivityWithCameraSwitch extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Equals THUMBNAIL_WIDTH / THUMBNAIL_HEIGHT (640 / 430 ≈ 1.4884), so the on-screen thumbnail
     * window and the cropped frame keep the same width-to-height shape as the final scaled
     * thumbnail.
     */
    private static final float THUMBNAIL_ASPECT_RATIO = 1.4883721f;
    /**
     * Final pixel size of the saved thumbnail; scaleBitmap stretches the crop to exactly 640 x 430
     * without filtering.
     */
    private static final int THUMBNAIL_HEIGHT = 430;
    private static final int THUMBNAIL_WIDTH = 640;
    private static final int THUMBNAIL_COUNT = 15;

    /**
     * Divisor for touch offsets in moveVideo; at 1.0 one pixel of finger movement shifts the
     * margins by one pixel.
     */
    private static final float SCALE_FACTOR = 1.0f;

    /**
     * Filled once by a global layout listener in initViews; they stay 0 until the first layout
     * pass, which makes moveVideo's clamps collapse to zero margins if a drag arrives earlier.
     */
    private int topWidth;
    private int topHeight;

    private int bottomWidth;
    private int bottomHeight;

    private int rotation;

    private ImageView videoRecorderBtnRetake;
    private SeekBar videoUploadFrameBar;
    private String videoDirPath;
    private ArrayList<RecordingModel> recordData;

    private RelativeLayout videoLayout;

    /**
     * Created on the UI thread in onCreate, so runnables posted to it touch frameImage on that
     * thread.
     */
    private Handler frameHandler;

    /**
     * Starts as a no-op so the first removeCallbacks call in the seek listener has a runnable to
     * cancel; each seek change replaces it with a delayed full-resolution decode.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private ImageView frameImage;

    private View topView;
    private View bottomView;
    private View thumbView;

    private Button videoUploadBtnShare;
    private SendPostRequest newPostRequest;

    /**
     * Last touch Y seen by onTouch; each move is measured from it, so drags are applied
     * incrementally rather than from the initial press.
     */
    private float firstY;
    /**
     * Set once the seek bar reports any progress change and sent with the share analytics event.
     */
    private boolean thumbnailSelected = false;
    /**
     * Parallel lists from the frame session: index i of frames is a file path and index i of
     * compressedFrames is its in-memory preview; seek bar progress indexes both.
     */
    List<String> frames;
    List<Bitmap> compressedFrames;
    private String sessionID;
    private int screenWidth;
    /**
     * Created lazily by getBitmapWithFilterApplied and reused for every preview redraw; sharePost
     * uses its own instance on the worker thread.
     */
    private GPUImage mImage;
    private int frameTime;
    private boolean seekOnProgress;

    /**
     * Must run before initViews and initImageView, which dereference the views it looks up.
     */
    private void findViews() {
        videoLayout = ((RelativeLayout) findViewById(R.id.videoLayout));
        videoRecorderBtnRetake = ((ImageView) findViewById(R.id.video_recorder_btn_retake));
        videoUploadFrameBar = ((SeekBar) findViewById(R.id.video_upload_frame_bar));
        videoUploadBtnShare = ((Button) findViewById(R.id.video_upload_btn_share));
        topView = findViewById(R.id.topView);
        bottomView = findViewById(R.id.bottomView);
        thumbView = findViewById(R.id.thumbnailView);
    }

    /**
     * Reads the launch extras, builds the views, then shows a cancelable HUD until the frame queue
     * finishes; cancelling the HUD behaves like pressing back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Select_Thumbnail_Open", null);
        AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_THUMBNAIL_SCREEN, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_share);

        // getExtras() is dereferenced without a check, so the launching intent must carry
        // "rotation", "session_id" and "record_list".
        rotation = getIntent().getExtras().getInt("rotation");
        sessionID = getIntent().getExtras().getString("session_id");
        recordData = getIntent().getExtras().getParcelableArrayList("record_list");
        frameHandler = new Handler();
        findViews();
        initViews();
        initImageView();
        // Must be set before any saveBitmap call, since every saved file is written under this
        // folder.
        videoDirPath = Utils.getInstance().createVideoFolder(VideoShareActivityWithCameraSwitch.this, sessionID);
        setTitle();

        DialogManager.getInstance().showCancelableHud(VideoShareActivityWithCameraSwitch.this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onBackPressed();

            }
        });

        // The listener fires when the "FRAME" queue finishes its jobs; frames and compressedFrames
        // are assigned here, before any UI work, so the seek listener and getFrame see them.
        QueueManager.getInstance("FRAME").notifyWhenFinished(new QueueManager.JobListener() {
            @Override
            public void onJobFinished() {
                final FrameManager frameManager = FrameManager.getInstance(sessionID, VideoShareActivityWithCameraSwitch.this);
                final FrameManager.FrameSessionData frameSessionData = frameManager.getSession(sessionID);

                frames = frameSessionData.framePaths;
                compressedFrames = frameSessionData.compressedFrames;

                // The UI work is posted with runOnUiThread so dismissing the HUD and touching
                // views happens on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or cancelled frame runnable in the session means extraction
                        // did not finish, so the failure dialog is offered instead of the
                        // thumbnails.
                        if (frameSessionData.frameRunnable == null || frameSessionData.frameRunnable.isCancelled()) {
                            // Skips the dialog when the activity is already finishing or
                            // destroyed, e.g. after the user cancelled the HUD and backed out.
                            if (!isFinishing() && !isDestroyed()) {
                                DialogManager.getInstance().dismissHud();
                                handleFrameFailed();
                            }
                        } else {
                            DialogManager.getInstance().dismissHud();
                            thumbNailReady();
                        }


                    }
                });

            }
        }, "FRAME");


    }

    /**
     * Replaces any previous frameImage with a full-size, center-cropped ImageView inside
     * videoLayout; the red background shows wherever no bitmap covers the view.
     */
    private void initImageView() {
        videoLayout.removeView(frameImage);
        frameImage = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameImage.setLayoutParams(layoutParams);
        frameImage.setBackgroundColor(Color.RED);
        videoLayout.addView(frameImage);
    }

    /**
     * newPostRequest is re-read from the intent on every resume; startUploadService forwards it to
     * the service as "json".
     */
    @Override
    protected void onResume() {
        super.onResume();
        newPostRequest = (SendPostRequest) getIntent().getExtras().getParcelable("request_json");

    }


    /**
     * Sizes the thumbnail window, records the top and bottom view heights after layout, and wires
     * the retake, share, touch and seek handlers.
     */
    @SuppressLint("WrongViewCast")
    private void initViews() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point=new Point();
        display.getSize(point);
        screenWidth = point.x;

        RelativeLayout.LayoutParams thumbViewLayoutParams = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
        // Example: a 1080 px wide screen gives a window height of (int)(1080 / 1.4883721) = 725
        // px, matching the ratio cropBitmap later uses on the frame.
        thumbViewLayoutParams.height = (int) (screenWidth / THUMBNAIL_ASPECT_RATIO);
        thumbView.setLayoutParams(thumbViewLayoutParams);


        findViewById(R.id.touchableView).setOnTouchListener(this);
        // Each listener reads its view's size once after the first layout and then removes itself,
        // choosing the removal method by API level because the newer name only exists from Jelly
        // Bean on.
        findViewById(R.id.topView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                topWidth = findViewById(R.id.topView).getWidth();
                topHeight = findViewById(R.id.topView).getMeasuredHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    findViewById(R.id.topView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    findViewById(R.id.topView).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        findViewById(R.id.bottomView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                bottomWidth = findViewById(R.id.bottomView).getWidth();
                bottomHeight = findViewById(R.id.bottomView).getMeasuredHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    findViewById(R.id.bottomView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    findViewById(R.id.bottomView).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        videoRecorderBtnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_THUMBNAIL_BACK, null);
            }
        });
        // Logs whether a frame was picked before starting the share pipeline.
        videoUploadBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putBoolean(AnalyticsHelper.ANALYTIC_RECORD_THUMBNAIL_SHARE_SELECTED_PARAM_KEY, thumbnailSelected);
                AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_THUMBNAIL_SHARE, params);
                sharePost();
            }
        });
        // Scrubbing shows the in-memory compressed frame at once, then swaps in the full file
        // decode 300 ms after the last change, so fast scrubbing decodes only where the thumb
        // comes to rest.
        videoUploadFrameBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if (frames != null && frames.size() > 0) {
                    // Progress ranges from 0 to frames.size() - 1, as set by thumbNailReady, so it
                    // is a valid index into both parallel lists.
                    Bitmap bitmap = compressedFrames.get(progress);

                    ((BitmapDrawable) frameImage.getDrawable()).getBitmap().recycle();
                    frameImage.setImageBitmap(getBitmapWithFilterApplied(bitmap));

                    LogManager.getInstance().logDebug("SEEKBAR", "" + progress);

                    try
                    {
                        // Cancels the pending full-resolution decode from the previous position,
                        // so only the newest position is decoded.
                        frameHandler.removeCallbacks(frameRunnable);

                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    // progress is captured by the runnable, so it decodes the frame for the
                    // position that scheduled it.
                    frameRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(frames.get(progress));


                            ((BitmapDrawable) frameImage.getDrawable()).getBitmap().recycle();
                            frameImage.setImageBitmap(getBitmapWithFilterApplied(bitmap));
                        }
                    };

                    frameHandler.postDelayed(frameRunnable, 300);

                    thumbnailSelected = true;

                } else {
                    // No frames means extraction produced nothing; the same failure dialog as in
                    // onCreate is offered.
                    handleFrameFailed();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Produces the thumbnail files and starts the upload; the progress HUD is not cancelable and
     * is dismissed whatever the outcome.
     */
    @SuppressLint("StaticFieldLeak")
    private void sharePost() {
        new AsyncTask<Void, Void, Void>() {

            public Bitmap frame;
            public ProgressHud dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressHud(VideoShareActivityWithCameraSwitch.this);
                dialog.setCancelable(false);
                dialog.show();
                // Runs on the UI thread, so reading the seek bar's progress and decoding the
                // chosen frame happen before the worker thread starts.
                frame = getFrame();

            }

            @Override
            protected Void doInBackground(Void... params) {


                // Pipeline order: save the original, crop it to the thumbnail window, save that,
                // scale to 640 x 430, apply the post filter, save thumbnail.jpg, then upload. A
                // failed save stops the chain and recycles the bitmap it was given, and nothing is
                // uploaded.
                if (saveBitmap(frame, "frame_original.jpg")) {
                    Bitmap croppedBitmap = cropBitmap(frame);
                    if (saveBitmap(croppedBitmap, "frame_cropped.jpg")) {
                        Bitmap scaledBitmap = scaleBitmap(croppedBitmap);
                        // A separate GPUImage is created here rather than sharing mImage, which
                        // the UI thread uses for previews.
                        GPUImage mImage = new GPUImage(VideoShareActivityWithCameraSwitch.this);
                        mImage.setFilter((GPUImageFilter) ColorFilterHelper.createFilter(Scorp.getInstance().filterToBeAppliedToPost,ColorFilterHelper.TARGET_CAMERA_FRAME));
                        mImage.setImage(scaledBitmap);
                        Bitmap finalBitmap = mImage.getBitmapWithFilterApplied();
                        saveBitmap(finalBitmap, "thumbnail.jpg");
                        startUploadService();
                    } else {
                        croppedBitmap.recycle();
                    }

                } else {
                    frame.recycle();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The HUD is dismissed without a check on whether the activity is still showing;
                // any exception is swallowed.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

    /**
     * Passes the request, preview size, session id and filter flag to the upload service, turns
     * off the create-post-on-swipe option in the stored welcome response, and returns to
     * MainActivity with the activities above it cleared.
     */
    private void startUploadService() {
        Intent postSendService = new Intent(VideoShareActivityWithCameraSwitch.this, SendPostServiceWithCameraSwitch.class);
        postSendService.putExtra("json", newPostRequest);

        postSendService.putExtra("width", getIntent().getExtras().getInt("previewWidth"));
        postSendService.putExtra("height", getIntent().getExtras().getInt("previewHeight"));
        postSendService.putExtra("session_id", sessionID);
        // Evaluates to true only when the extra is present and true; a missing key gives false.
        postSendService.putExtra("fromCreatePostFilter",getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("fromCreatePostFilter")&&getIntent().getExtras().getBoolean("fromCreatePostFilter"));
        startService(postSendService);


        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(VideoShareActivityWithCameraSwitch.this);

        // Each level of the stored response is null-checked; the option is switched off and saved
        // only when the whole chain exists.
        if (welcomeResponse!=null&&
                welcomeResponse.settings!=null&&
                welcomeResponse.settings.extra_options!=null&&
                welcomeResponse.settings.extra_options.create_post_on_swipe!=null)
        {
            welcomeResponse.settings.extra_options.create_post_on_swipe.on=false;
                Scorp.getInstance().saveWelcomeResponse(welcomeResponse,this);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // The tooltip-visibility extra is added only when the floating-text behavior equals 2.
        if(welcomeResponse != null &&
                welcomeResponse.settings != null &&
                welcomeResponse.settings.extra_options != null &&
                welcomeResponse.settings.extra_options.post_create_button_floating_text != null &&
                welcomeResponse.settings.extra_options.post_create_button_floating_text.behavior == 2)
        {
            intent.putExtra("change_floatingbutton_tooltip_visibility",true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private Bitmap scaleBitmap(Bitmap croppedBitmap) {
        return Bitmap.createScaledBitmap(croppedBitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, false);
    }

    /**
     * Maps the on-screen thumbnail window onto frame pixels and cuts a full-width strip of
     * matching aspect ratio. Example: layout 1080 x 1920, top margin 0, frame 720 x 1280: window
     * height 725, window top 960 - 0 - 362 = 598, which is (int)(598 / 1920 * 1280) = 398 in the
     * frame; strip height (int)(720 / 1.4883721) = 483, so rows 398 to 880 are kept.
     */
    private Bitmap cropBitmap(Bitmap frame) {
        int deviceHeight = videoLayout.getHeight();
        int deviceWidth = videoLayout.getWidth();
        int tblRatio = deviceHeight / 2;
        int topMargin = ((RelativeLayout.LayoutParams) videoLayout.getLayoutParams()).topMargin;
        int thumbHeight = (int) (deviceWidth / THUMBNAIL_ASPECT_RATIO);
        // Subtracting topMargin accounts for the dragged offset of videoLayout; dragging the video
        // up (negative margin) moves the window lower in the frame.
        int thumbTopY = (tblRatio - topMargin) - (thumbHeight / 2);
        int thumbTopYExact = (int) (((float) thumbTopY / (float) deviceHeight) * (float) frame.getHeight());
        if (thumbTopYExact <= 0)
            thumbTopYExact = 0;

        int thumbHeightExact = (int) ((float) frame.getWidth() / THUMBNAIL_ASPECT_RATIO);
        // Pulls an overflowing strip back up to end at the frame's last row. Example: top margin
        // -800 in the layout above gives a top of 932; 932 + 483 = 1415 > 1280, so the top becomes
        // 932 - 135 = 797.
        if (thumbTopYExact + thumbHeightExact > frame.getHeight())
            thumbTopYExact -= (thumbTopYExact + thumbHeightExact - frame.getHeight());

        // If the strip still does not fit (taller than the frame), the top falls back to row 0.
        if (thumbTopYExact < 0 || thumbTopYExact + thumbHeightExact > frame.getHeight())
            thumbTopYExact = 0;

        Bitmap croppedBitmap = Bitmap.createBitmap(frame, 0, thumbTopYExact, frame.getWidth(), thumbHeightExact);
        return croppedBitmap;
    }

    /**
     * Decodes the frame at the seek bar's current position and scales it to the preview size with
     * width and height exchanged, e.g. previewWidth 1280 and previewHeight 720 give a 720 x 1280
     * bitmap.
     */
    private Bitmap getFrame() {

        if (frames != null && frames.size() > 0) {
            Bitmap frame = BitmapFactory.decodeFile(frames.get(videoUploadFrameBar.getProgress()));

            // the preview's width and height are swapped for the frame
            int scaledHeight = getIntent().getExtras().getInt("previewWidth");
            int scaledWidth = getIntent().getExtras().getInt("previewHeight");

            frame= Bitmap.createScaledBitmap(frame, scaledWidth, scaledHeight, false);

            return frame;
        }

        // With no frames, as when the failure dialog's OK button calls sharePost, the post falls
        // back to the bundled default frame.
        return BitmapFactory.decodeResource(getResources(), R.drawable.default_video_frame);


    }

    /**
     * Rotates the whole bitmap about the origin with filtering; createBitmap sizes the result to
     * the rotated bounds, so 90 degrees turns 720 x 1280 into 1280 x 720.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    private void setTitle() {
    }

    /**
     * The HUD's cancel listener also routes here, so cancelling the loading HUD logs the same back
     * event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_THUMBNAIL_BACK, null);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to videoDirPath/fileName, replacing any older file
     * of that name; the stream is closed in finally, and any exception is printed and reported as
     * false.
     */
    private boolean saveBitmap(Bitmap bmp, String fileName) {

        try {
            File extThumbnails = new File(videoDirPath + "/" + fileName);
            if (extThumbnails.exists())
                extThumbnails.delete();
            FileOutputStream thumbFile = new FileOutputStream(videoDirPath + "/" + fileName);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, thumbFile);
                thumbFile.flush();
            } finally {
                thumbFile.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Every action other than ACTION_DOWN, including ACTION_UP, is treated as a move.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            firstY = event.getY();
        }
        else {
            LogManager.getInstance().logDebug("TOUCH_COORDINATES", "DIFF : " + (firstY - event.getY()));

            // Finger moving up gives a positive offset, which moves the video up.
            moveVideo(firstY - event.getY());
            firstY = event.getY();

        }

        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Shifts videoLayout by moving topMargin and bottomMargin in opposite directions by the same
     * amount. Limits are topMargin up to topHeight when moving down and bottomMargin up to
     * bottomHeight when moving up.
     */
    private void moveVideo(float offset) {


        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) videoLayout.getLayoutParams());
        int topMargin = layoutParams.topMargin;
        int bottomMargin = layoutParams.bottomMargin;

        LogManager.getInstance().logDebug("TOUCH_MARGIN", "margin :" + bottomMargin + " top height" + bottomHeight);
        // The limit is tested on the margins before this step, so a single step may carry past a
        // limit; the next move in that direction snaps both margins to the limit values.
        if (offset < 0 && topMargin >= topHeight
                || offset > 0 && bottomMargin >= bottomHeight) {
            if (offset < 0) {
                layoutParams.topMargin = topHeight;
                layoutParams.bottomMargin = -bottomHeight;
            } else {

                layoutParams.topMargin = -topHeight;
                layoutParams.bottomMargin = bottomHeight;
            }
            videoLayout.setLayoutParams(layoutParams);

            return;
        }

        // The cast applies to -offset alone, so fractions are cut toward zero before dividing: an
        // offset of 2.7 lowers topMargin by 2 and raises bottomMargin by 2.
        layoutParams.topMargin += (int) -offset / SCALE_FACTOR;
        layoutParams.bottomMargin += (int) offset / SCALE_FACTOR;
        videoLayout.setLayoutParams(layoutParams);

    }

    /**
     * Shows the first frame filtered and sets the seek bar's maximum to the last index, e.g. 15
     * frames give a range of 0 to 14.
     */
    private void thumbNailReady() {
        AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Thumbnails_Ready", null);
        if (frames != null && frames.size() > 0) {
            frameImage.setImageBitmap(getBitmapWithFilterApplied( BitmapFactory.decodeFile(frames.get(0))));
            videoUploadFrameBar.setMax(frames.size() - 1);
        } else {
            handleFrameFailed();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * called when the frames are not available, e.g. when frameRunnable is cancelled and the ui could not be updated
     */
    private void handleFrameFailed() {
        AnalyticsHelper.getInstance().logToDestination(VideoShareActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Thumbnails_Failed", null);
        // The dialog cannot be dismissed without choosing: OK still shares, using the default
        // frame from getFrame when none exist, while Cancel returns to MainActivity and finishes
        // this screen.
        new MaterialDialog.Builder(this)
                .content(R.string.share_post_coverphoto_failed)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        sharePost();
                    }
                })
                .negativeText(getString(R.string.cancel).toUpperCase())
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(VideoShareActivityWithCameraSwitch.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                })
                .cancelable(false)
                .show();
    }
    /**
     * Applies whatever filter is selected for the post at call time, so a filter change shows on
     * the next redraw; a null bitmap returns null.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        // apply the currently selected post filter
        if(bitmap != null) {
            if (mImage == null)
                mImage = new GPUImage(this);

            // The filter is rebuilt on every call, even though the GPUImage instance is reused.
            mImage.setFilter((GPUImageFilter) ColorFilterHelper.createFilter(Scorp.getInstance().filterToBeAppliedToPost, ColorFilterHelper.TARGET_CAMERA_FRAME));
            return mImage.getBitmapWithFilterApplied(bitmap);
        }else
        {
            return null;
        }
    }

}
