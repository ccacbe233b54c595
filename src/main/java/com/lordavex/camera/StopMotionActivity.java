/*
 * Records a video as a series of segments, each captured while the capture button is held, then
 * joins the segments into one file and opens VideoPreviewActivity with it. onCreate wires the
 * views through initialize and shows a headline picker, filled from ScorpApi topic callbacks,
 * until selectHeadline hides it; when the preview surface becomes available, initializeCamera
 * opens and configures the camera and the preview starts. Pressing the button runs startRecording,
 * which prepares a MediaRecorder and starts a RecordThread; that thread advances recordTimeCount
 * every 100 ms and grows the progress bar. Releasing the button runs stopRecording, which appends
 * a RecordData to recordDataList and starts an ffmpeg trim of the segment. The merge button sets
 * the ended flag, and mergeVideo runs once numOfTrimTask is back to zero.
 */
package com.lordavex.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.lordavex.R;
import com.lordavex.adapters.HeadlineAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SearchTopicResponse;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.views.StopMotionProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * StopMotionActivity records video in segments. The user holds the record button to start recording and releases it to
 * stop recording. During recording, the TextureView preview displays the camera image and the progress bar tracks the total
 * recorded time, which limits the record button's availability. The last segment can be deleted with the delete button and
 * the segments are merged with ffmpeg.
 */
public class StopMotionActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, ScorpApi.DiscoverListener, ScorpApi.TopicSearchListener
{
    /**
     * Cap on the total recorded time, in seconds. recordTimeCount counts tenths of a second, so
     * the cap is reached at 150 ticks; prepareMediaRecorder also passes it in milliseconds (15000)
     * to setMaxDuration.
     */
    private static final int MAX_DURATION = 15;
    /**
     * Byte limit for each segment file, handed to MediaRecorder.setMaxFileSize.
     */
    private static final int MAX_FSIZE = 50000000;
    /**
     * Side of the tap-to-focus rectangle in camera area coordinates, which run from -1000 to 1000,
     * so 500 covers a quarter of each axis.
     */
    private static final int FOCUS_AREA_SIZE = 500;
    /**
     * Pixels taken off startPoint after each kept segment, so the next segment's drawing on the
     * progress bar begins 3 px before the previous one ended.
     */
    private static final int PROGRESSBAR_GAP = 3;
    private static final String TAG = "Cem";

    /**
     * Static, so it belongs to the class rather than to one activity instance; it tracks torch
     * state for the flash button and is set back to false when changeCamera switches to the back
     * camera.
     */
    private static boolean flash = false;
    private Camera mCamera = null;
    private CamcorderProfile mCameraProfile;
    private int previewWidth;
    private int previewHeight;
    private MediaRecorder mediaRecorder;
    private TextureView mPreview;
    private ImageView mCameraButton;
    private ImageView mFlashButton;
    /**
     * Compared against Camera.CameraInfo.facing, where 1 is CAMERA_FACING_FRONT and 0 is
     * CAMERA_FACING_BACK, so the activity starts on the front camera; changeCamera flips it.
     */
    private int cameraSelection = 1;
    /**
     * Index of the opened camera, used in initializeCamera to fetch the CamcorderProfile that
     * belongs to it.
     */
    private int mCameraId = 0;
    /**
     * Allows initializeCamera to retry with the other facing only once, so a device where neither
     * camera opens does not recurse without end.
     */
    private boolean isCameraRetrying = false;
    private ViewGroup mCaputreButton;
    StopMotionProgressBar mProgress;
    private ImageView mDeleteButton;
    private ImageView mMergeButton;
    private Context myContext;
    private ImageView imgCamera;

    private Toast toast;
    Thread recordViewThread;
    private String videoDirPath, videoFileName;
    /**
     * numOfTrimTask counts ffmpeg trims that have started and not finished; orientation holds the
     * hint in degrees set by prepareMediaRecorder and is passed to the merge command and the
     * preview activity.
     */
    private int numOfTrimTask = 0, orientation = 0;
    /**
     * isLongPressed is set on ACTION_DOWN so that only an ACTION_UP that follows a press on the
     * capture button stops recording.
     */
    private boolean recording = false, isLongPressed = false;

    /**
     * Set by the merge button; while true, decreaseTrimCount starts the merge as soon as the last
     * running trim finishes.
     */
    private boolean isVideoEnded = false;
    /**
     * startPoint and endPoint are pixel positions on the progress bar for the segment being
     * recorded; progressBarStep is how many pixels one 100 ms tick adds.
     */
    float startPoint = 0, endPoint = 0, progressBarStep;
    /**
     * recordTimeCount is the total number of tenth-second ticks across all kept segments;
     * recordTimeStart is its value when the current segment began.
     */
    int recordTimeCount = 0, recordTimeStart, progressBarWidth;

    private boolean fromFilter = false;

    /**
     * One kept segment: its file name relative to videoDirPath, its span on the progress bar and
     * its length in ticks. deleteVideo uses these values to roll the segment back.
     */
    class RecordData
    {
        String videoFileName;
        float start;
        float end;
        float time;
    }

    /**
     * Segments in recording order. The list size names the files (outputN.mp4 and
     * output_trimmedN.mp4), and only the last entry is ever removed, so an index and its files
     * stay paired.
     */
    List<RecordData> recordDataList = new ArrayList<RecordData>();
    private ViewGroup headlineView;
    private ListView lstHeadlines;
    private EditText etHeadline;
    private TextView txChar;
    private String videoFilePath;
    private View icnSelect;
    private View lytCameraButtons;
    private Topic selectedTopic;

    /**
     * Tick loop for one segment. Every 100 ms it posts a progress bar update and adds one to
     * recordTimeCount; once the cap is reached while recording, it hides the capture button and
     * calls stopRecording from this thread. stopRecording interrupts it, which ends the loop at
     * the next check of the condition.
     */
    class RecordThread implements Runnable {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // Integer division: 149 ticks gives 14 and the loop keeps counting, while 150
                // gives 15, which meets MAX_DURATION.
                if (MAX_DURATION <= recordTimeCount / 10)
                {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Bigger than max duration");

                        if (recording)                                                               // Stop Thread
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mCaputreButton.setVisibility(View.INVISIBLE);
                                }
                            });

                            // stopRecording is synchronized with startRecording and deleteVideo,
                            // so this call from the worker thread cannot overlap them; it also
                            // interrupts this very thread.
                            stopRecording();
                        }

                }
                else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Draws the span from startPoint to the current endPoint; endPoint
                                // is then moved forward on the UI thread, so the bar grows by one
                                // step per posted update.
                                mProgress.updateSegments(startPoint, endPoint, 1);
                                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Progress " + startPoint + " " + endPoint);
                                endPoint += progressBarStep;
                            }
                        });

                        // SystemClock.sleep does not throw when the thread is interrupted, so the
                        // interrupt from stopRecording is seen only by the while condition.
                        SystemClock.sleep(100);                                                                                                          // Record time count (in tenths of a second)
                        recordTimeCount++;

                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Record Time count " + recordTimeCount);
                    }
            }
        }
    }

    /**
     * Used by focusOnTouch; it only logs whether autofocus succeeded.
     */
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(boolean b, Camera camera)
        {
            if (b)
            {
                LogManager.getInstance().logDebug("tap_to_focus","success!");
            }
            else
            {
                LogManager.getInstance().logDebug("tap_to_focus","fail!" );
            }
        }
    };

    private HeadlineAdapter adapterSearch;
    private HeadlineAdapter adapter;



    /**
     * Shows popular topics in the headline list, replacing any earlier adapter.
     */
    @Override
    public void DiscoverSuccess(SearchTopicResponse response)
    {

        adapter = new HeadlineAdapter(this, response.topics);
        lstHeadlines.setAdapter(adapter);
        lstHeadlines.setDividerHeight(0);

    }

    public void DiscoverFailed()
    {
    }

    @Override
    public void TopicSearchSucceed(SearchTopicResponse response)
    {
        // Search results replace the list contents, and the list is shown again because typing hid
        // it in afterTextChanged.
        adapter = new HeadlineAdapter(this, response.topics);
        lstHeadlines.setAdapter(adapter);
        lstHeadlines.setDividerHeight(0);
        lstHeadlines.setVisibility(View.VISIBLE);
    }

    public void UserSearchFailed()
    {

    }


    /**
     * Builds the screen, then picks the headline flow from the intent extras. Each extra is read
     * inside its own try, so a missing extras bundle leaves topic null and onSearch false instead
     * of crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Open",null);
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Create");

        setContentView(R.layout.activity_stop_motion);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        myContext = this;

        imgCamera = (ImageView) findViewById(R.id.imgCamera);
        mPreview = (TextureView) findViewById(R.id.surface_view);
        mPreview.setSurfaceTextureListener(this);

        headlineView = (ViewGroup) findViewById(R.id.lytSelectHeadline);
        lstHeadlines = (ListView) findViewById(R.id.lstHeadlines);
        etHeadline = (EditText) findViewById(R.id.etNewHeadline);
        txChar = (TextView) findViewById(R.id.txCharCount);
        lytCameraButtons = findViewById(R.id.lytCameraButtons);
        icnSelect = findViewById(R.id.icnSelect);

        // Must run before showSelectHeadline, which hides mCaputreButton and mCameraButton;
        // initialize is what assigns them.
        initialize();

        Topic topic = null;
        boolean onSearch = false;
        try
        {
            topic = (Topic) getIntent().getExtras().getParcelable("topic_json");
        } catch (Exception ex)
        {
        }

        try
        {
            onSearch = getIntent().getExtras().getBoolean("topic_title_onsearch");
        } catch (Exception ex)
        {

        }

        try
        {
            // Reads the flag only when extras exist and contain the key, so it is false by
            // default; it is forwarded as 1 or 0 here and later put into the preview intent.
            fromFilter = getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromCreatePostFilter") && getIntent().getExtras().getBoolean("fromCreatePostFilter");
            new ScorpApi().fetchPostRecord(this,fromFilter ? 1 : 0, -1, -1, null);
        }
        catch (Exception ex)
        {

        }
        // Three cases: no topic opens the picker with popular topics; a topic with onSearch set
        // opens the picker prefilled with its title; any other topic is selected at once and the
        // picker stays hidden.
        if (topic == null)
        {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Headlines_Open", null);
            showSelectHeadline(null);
        }
        else
        {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Headline_Already_Selected",null);
            if (onSearch)
                showSelectHeadline(topic.title);
            else
            {
                selectedTopic = topic;
                selectHeadline(selectedTopic);
            }
        }
    }

    /**
     * Hides the camera controls, shows the picker and installs its listeners. With a headline the
     * text is prefilled, which fires the text watcher and starts a search; with null the popular
     * topics are loaded instead.
     */
    private void showSelectHeadline(String headline)
    {
        headlineView.setVisibility(View.VISIBLE);
        mCaputreButton.setVisibility(View.GONE);
        mCameraButton.setVisibility(View.GONE);
        TextView txHeadline = (TextView) findViewById(R.id.txHeadline);
        txHeadline.setVisibility(View.GONE);
        lytCameraButtons.setVisibility(View.GONE);

        etHeadline.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Either the Enter key or the IME Done action accepts the typed text as a new
                // topic with id -1. Returning false leaves the editor's default handling of the
                // action in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    Log.i(TAG, "Enter pressed");
                    Topic topic = new Topic();
                    topic.title = etHeadline.getText().toString().trim();
                    topic.id = -1;
                    selectHeadline(topic);
                }
                return false;
            }
        });

        etHeadline.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The count shown is of the trimmed text. Non-empty text starts a topic search and
                // hides the list until TopicSearchSucceed shows it again; empty text reloads
                // popular topics and hides the select icon.
                String headlineTmp = s.toString().trim();
                int size = headlineTmp.length();
                txChar.setText(size + "");
                if(size > 0)
                {
                    icnSelect.setVisibility(View.VISIBLE);
                    lstHeadlines.setVisibility(View.GONE);
                    ScorpApi scorpApi = new ScorpApi();
                    scorpApi.searchTopics(StopMotionActivity.this,etHeadline.getText().toString().trim(),StopMotionActivity.this);
                }else
                    {
                        ScorpApi scorpApi = new ScorpApi();
                        scorpApi.getPopularTopicsDefault(StopMotionActivity.this,StopMotionActivity.this);
                        icnSelect.setVisibility(View.GONE);
                        lstHeadlines.setVisibility(View.VISIBLE);
                    }
            }
        });

        lstHeadlines.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                selectedTopic = (Topic) parent.getItemAtPosition(position);
                selectHeadline(selectedTopic);
            }
        });

        // AllCaps upper-cases every typed character, so all headlines entered here are in
        // capitals.
        etHeadline.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        icnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The select icon builds the same kind of new topic (typed text, id -1) as the
                // Enter key does.
                selectedTopic = new Topic();
                selectedTopic.title = etHeadline.getText().toString().trim();
                selectedTopic.id = -1;
                selectHeadline(selectedTopic);
            }
        });

        // setText fires afterTextChanged above, so a prefilled headline starts a search right
        // away.
        if (headline != null)
            etHeadline.setText(headline);
        else
            getHeadlines();

    }

    /**
     * Hides the soft keyboard from whichever view has focus; if no view has focus, nothing
     * happens.
     */
    private void closeKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }


    /**
     * Stores the topic, which openVideoProcessActivity later puts into the preview intent, then
     * hides the picker and shows the title over the camera view.
     */
    private void selectHeadline(Topic topic)
    {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Headline_Selected", null);
        selectedTopic = topic;
        hideHeadlineView();
        TextView txHeadline = (TextView) findViewById(R.id.txHeadline);
        txHeadline.setText(topic.title);
    }

    /**
     * Undoes every visibility change that showSelectHeadline made, after closing the keyboard
     * opened for the headline field.
     */
    private void hideHeadlineView()
    {
        closeKeyboard();
        headlineView.setVisibility(View.GONE);
        mCaputreButton.setVisibility(View.VISIBLE);
        mCameraButton.setVisibility(View.VISIBLE);
        lytCameraButtons.setVisibility(View.VISIBLE);
        TextView txHeadline = (TextView) findViewById(R.id.txHeadline);
        txHeadline.setVisibility(View.VISIBLE);
    }

    private void getHeadlines()
    {
        ScorpApi scorpApi = new ScorpApi();
        scorpApi.getPopularTopicsDefault(StopMotionActivity.this,StopMotionActivity.this);
    }

    /**
     * stopRecording runs before releaseCamera because releaseMediaRecorder calls mCamera.lock and
     * needs the camera still held; the segment in progress is kept as if the button had been
     * released.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Pause");
        stopRecording();
        releaseCamera();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Resume");

        // Without a camera feature the activity shows a warning and finishes.
        if(!hasCamera(myContext))
        {
            if (toast != null)
            {
                toast.cancel();
                toast = null;
            }

            toast = Toast.makeText(myContext, getString(R.string.video_record_no_camera_warning), Toast.LENGTH_LONG);
            toast.show();

            finish();
        }

        // When returning from pause the texture is often already available, and
        // onSurfaceTextureAvailable does not fire again, so it is called here to reopen the camera
        // that onPause released.
        if(mPreview.isAvailable())
            onSurfaceTextureAvailable(mPreview.getSurfaceTexture(),mPreview.getWidth(),mPreview.getHeight());

        // Cleared so a merge can run again after coming back from the preview screen, since a
        // successful merge leaves the flag set.
        isMergeInProgress = false;
    }

    /**
     * Opens the first camera whose facing equals cameraSelection and records its index. If none
     * matches, or opening throws, mCamera stays null and initializeCamera falls into its retry
     * branch.
     */
    private void getCameraInstance()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Get Camera Instance");

        try
        {
            if (mCamera == null)
            {
                releaseCamera();
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Released Camera");
                int cameraCount = 0;
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                cameraCount = Camera.getNumberOfCameras();

                for (int camIdx = 0; camIdx < cameraCount; camIdx++)
                {
                    Camera.getCameraInfo(camIdx, cameraInfo);

                    if (cameraInfo.facing == cameraSelection)
                    {
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Num Of Cameras " + Camera.getNumberOfCameras());
                        mCamera = Camera.open(camIdx);
                        mCameraId = camIdx;
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Opens the camera and sets it up for recording: the largest preview size that is at least
     * 600x480 and also a video size, a CamcorderProfile forced to that size, the fps range with
     * the highest minimum, continuous video focus when offered, portrait rotation and the
     * TextureView as preview target. It also shows or hides the flash and switch buttons. If no
     * camera opens, it flips the facing and tries once more.
     */
    private void initializeCamera()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Initialize Camera");

        getCameraInstance();

        if (mCamera != null && mCamera.getParameters() != null)
        {
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
            List<Camera.Size> sizeListVideo = params.getSupportedVideoSizes();

            int maxWidth = 0;
            int maxHeight = 0;

            for (int counter = 0; counter < sizeList.size(); counter++)
            {
                int camWidth = sizeList.get(counter).width;
                int camHeight = sizeList.get(counter).height;

                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Width " + camWidth + " - Height " + camHeight);
                if (sizeListVideo != null)
                {
                    // Both width and height must be strictly larger than the current best. For
                    // example, 1280x720 and then 1920x1080 leaves 1920x1080, while a later
                    // 1440x1080 is rejected because its width is smaller. When no video size list
                    // exists, the preview list is checked against itself, so only the size bounds
                    // apply.
                    if (maxWidth < camWidth && maxHeight < camHeight && camWidth >= 600 && camHeight >= 480 && isContainSize(sizeListVideo, camWidth, camHeight))
                    {
                        maxWidth = camWidth;
                        maxHeight = camHeight;
                    }
                }
                else
                {
                    if (maxWidth < camWidth && maxHeight < camHeight && camWidth >= 600 && camHeight >= 480 && isContainSize(sizeList, camWidth, camHeight))
                    {
                        maxWidth = camWidth;
                        maxHeight = camHeight;
                    }
                }
            }

            // If no size passes the bounds, both values stay 0.
            previewWidth = maxWidth;
            previewHeight = maxHeight;

            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Max Width " + previewWidth + " Max Height " + previewHeight);

            // With one camera, the back-facing constant, 0, is passed as the camera id for the
            // profile.
            if (Camera.getNumberOfCameras() > 1)
            {
                mCameraProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
            }
            else
            {
                mCameraProfile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH);
            }

            // The profile keeps its bitrate and codecs but takes the chosen preview size, so
            // recorded frames match what is shown.
            mCameraProfile.videoFrameWidth = maxWidth;
            mCameraProfile.videoFrameHeight = maxHeight;

            params.setPreviewSize(mCameraProfile.videoFrameWidth, mCameraProfile.videoFrameHeight);

            updateTextureViewSize();
            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            int tempMax = 0, tempInt = 0;

            for (int cntr = 0; cntr < fpsRanges.size(); cntr++)
            {
                Crashlytics.log(Log.ERROR, "CAMAERAACTIVITY", fpsRanges.get(cntr)[0] + " - " + fpsRanges.get(cntr)[1]);
                // Picks the range with the highest lower bound; on a tie the first wins. For
                // example, with [15000,30000] and [30000,30000], the second is chosen.
                if (tempMax < fpsRanges.get(cntr)[0])
                {
                    tempMax = fpsRanges.get(cntr)[0];
                    tempInt = cntr;
                }
            }

            params.setPreviewFpsRange(fpsRanges.get(tempInt)[0], fpsRanges.get(tempInt)[1]);

            List<String> FocusModes = params.getSupportedFocusModes();

            if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Rotates the preview 90 degrees for portrait display; updateTextureViewSize swaps
            // width and height for the same reason.
            mCamera.setDisplayOrientation(90);

            if (params.isAutoExposureLockSupported())
                params.setAutoExposureLock(false);

            mCamera.setParameters(params);

            try {
                mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
            } catch (IOException t) {
                Log.e(TAG, "Surface texture is unavailable or unsuitable" + t.getMessage());
            }

            if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                mFlashButton.setVisibility(View.GONE);
            }
            else
            {

                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                {
                    mFlashButton.setVisibility(View.GONE);
                }
                else
                {
                    mFlashButton.setVisibility(View.VISIBLE);
                }
            }

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
            {
                mCameraButton.setVisibility(View.GONE);
            }
            else
            {
                // The switch camera button is shown again only while no segments exist, so one
                // camera records all segments of a video.
                if(recordDataList.size() == 0)
                    mCameraButton.setVisibility(View.VISIBLE);
            }
        }
        else if (!isCameraRetrying)
        {
            // No camera opened for the current selection, so the other facing is tried once.
            isCameraRetrying = true;
            changeCamera();
            initializeCamera();
            isCameraRetrying = false;
        }
    }

    /**
     * Linear search for a size with exactly this width and this height.
     */
    public boolean isContainSize(List<Camera.Size> sizes, int width, int height)
    {
        boolean isContains = false;
        for (int cntr = 0; cntr < sizes.size(); cntr++)
        {
            int w = sizes.get(cntr).width;
            int h = sizes.get(cntr).height;

            if (width == w && height == h)
            {
                isContains = true;
                break;
            }
        }

        return isContains;
    }

    /**
     * Scales the TextureView so the rotated preview fills the screen with its aspect ratio kept,
     * cropping the longer side around the screen centre. The preview is rotated, so its height is
     * used as the view width. For example, a 1080x2160 screen with a 1920x1080 preview gives
     * factorW 1080/1080 = 1 and factorH 2160/1920 = 1.125, so scaleX becomes 1.125 and scaleY
     * stays 1.
     */
    private void updateTextureViewSize()
    {
        int viewWidth = previewHeight, viewHeight = previewWidth;
        float scaleX = 1.0f, scaleY = 1.0f;
        float screenWidth = Screens.getScreenWidth(getApplicationContext());
        float screenHeight = Screens.getScreenHeight(getApplicationContext());
        float factorW = screenWidth/viewWidth;
        float factorH = screenHeight/viewHeight;

        // The axis with the smaller factor is stretched by the ratio of the two, which brings both
        // axes to the larger fill factor.
        if (factorH > factorW)
            scaleX = factorH / factorW;
        else
            scaleY = factorW / factorH;

        int middleX = (int)(screenWidth / 2.0f);
        int middleY = (int)(screenHeight / 2.0f);

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, middleX, middleY);
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Scale: " + scaleX + "-" + scaleY + "-" + middleX + "-" + middleY + "-" + previewHeight + "-" + previewWidth);
        mPreview.setTransform(matrix);
    }

    /**
     * Same order as onPause: the recorder is released while the camera is still held, then the
     * camera itself.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Destroy Called");

        stopRecording();

        releaseCamera();

    }

    String ffmpegCommand;
    String vkLogPath;
    boolean cmdValidationFlag;
    /**
     * Shared ffmpeg instance; initialize loads its binary, and mergeVideo runs the merge command
     * on it.
     */
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;

    /**
     * Finds the controls and attaches their listeners, creates the temporary video directory and
     * loads the ffmpeg binary. A failed or unsupported load is ignored here and shows up only when
     * a later command fails.
     */
    private void initialize()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Initialize");

        // Add a listener to the Switch Camera button
        mCameraButton = (ImageView) findViewById(R.id.switchCameraIcon);
        mCameraButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeCamera();
                    }
                }
        );

        mFlashButton = (ImageView) findViewById(R.id.flashIcon);
        mFlashButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Flash Clicked");
                        // Works only on the back camera and uses torch mode, so the light stays on
                        // through recording instead of firing once.
                        if (cameraSelection != Camera.CameraInfo.CAMERA_FACING_FRONT)
                        {
                            Camera.Parameters params = mCamera.getParameters();

                            if (flash)
                            {
                                flash = false;
                                mFlashButton.setImageResource(R.drawable.video_flash_no);
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }
                            else
                            {
                                flash = true;
                                mFlashButton.setImageResource(R.drawable.video_flash);
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            }

                            mCamera.setParameters(params);
                        }
                    }
                }
        );

        // Add a listener to the Capture button
        mCaputreButton = (ViewGroup) findViewById(R.id.btn_capture);
        mCaputreButton.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // While the button is held, delete and merge are disabled; stopRecording
                        // enables them again. Returning true consumes the touch, which keeps later
                        // events such as ACTION_UP coming to this listener.
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Capture Clicked");
                                mDeleteButton.setEnabled(false);
                                mMergeButton.setEnabled(false);
                                isLongPressed = true;
                                onCaptureDown();
                                break;

                            case MotionEvent.ACTION_UP:
                                if (isLongPressed)
                                {
                                    isLongPressed = false;
                                    onCaptureUp();
                                }
                                break;
                        }

                        return true;
                    }
                }
        );

        mProgress = (StopMotionProgressBar) findViewById(R.id.progressbar);

        mDeleteButton = (ImageView) findViewById(R.id.deleteButton);
        mDeleteButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        deleteVideo();
                    }
                }
        );

        mMergeButton = (ImageView) findViewById(R.id.mergeButton);
        mMergeButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Clicked");
                        setVideoEnded(true);
                        // If trims are still running, the merge waits; decreaseTrimCount starts it
                        // when the count reaches zero while the ended flag is set.
                        if (getTrimCount() == 0)
                            mergeVideo();
                    }
                }
        );

        // Hidden until stopRecording keeps a first segment.
        mMergeButton.setVisibility(View.INVISIBLE);

        recordTimeCount = 0;

        // Create a folder to save video file temporarily.
        videoDirPath = Utils.getInstance().getVideoDirectory(StopMotionActivity.this);

        File videoDir = new File(videoDirPath);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }

        vkLogPath = videoDirPath + "vk.log";

        cmdValidationFlag = false;

        ffmpeg = FFmpeg.getInstance(StopMotionActivity.this);

        try
        {
            // The outcome of loading only affects later execute calls; neither callback does any
            // work of its own.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler()
            {

                @Override
                public void onFailure()
                {
                }

                @Override
                public void onSuccess()
                {
                    super.onSuccess();

                }
            });

        }
        catch (FFmpegNotSupportedException ex)
        {

        }
    }

    /**
     * Does nothing while recording. Otherwise it flips between facings 0 and 1; on a device with
     * more than one camera it releases the current camera, configures the new one and restarts the
     * preview, and on a device with one camera it shows a warning instead.
     */
    private void changeCamera()
    {
        if (!recording)
        {
            cameraSelection = (cameraSelection == 0 ? 1 : 0);

            if (Camera.getNumberOfCameras() > 1)
            {
                if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    mFlashButton.setVisibility(View.GONE);
                }
                else
                {
                    // Moving to the back camera sets flash to off and resets the flash icon to
                    // match.
                    mFlashButton.setVisibility(View.VISIBLE);
                    flash = false;
                    mFlashButton.setImageResource(R.drawable.video_flash_no);
                }

                releaseCamera();

                initializeCamera();

                if (mCamera != null)
                    mCamera.startPreview();
            }
            else
            {
                if (toast != null)
                {
                    toast.cancel();
                    toast = null;
                }

                toast = Toast.makeText(myContext, getString(R.string.video_record_one_camera_warning), Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }

    private void onCaptureDown()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Down");
        // The recording flag keeps a repeated press from starting a second recorder.
        if (!recording) {
            startRecording();
        }
    }

    private void onCaptureUp()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Up");
        // Only a recording in progress is stopped; otherwise the release does nothing.
        if (recording)
        {
            stopRecording();
        }
    }

    private boolean hasCamera(Context context)
    {
        // Checks the package manager's camera feature only; no camera is opened here.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // Release camera when it is not in use
    private void releaseCamera()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Release camera called");

        if (mCamera != null)
        {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Makes sure the recording-started analytics event is sent only once per activity instance.
     */
    private boolean isRecordEventStored;

    // Called when the capture button is pressed; starts recording a new segment
    private synchronized boolean startRecording()
    {
        LogManager.getInstance().logDebug("Cem", "startRecording s");
        if(!isRecordEventStored)
        {
            AnalyticsHelper.getInstance().logToDestination(StopMotionActivity.this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Record_Started",null);
            isRecordEventStored = true;
        }

        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Start Recording");

        if (prepareMediaRecorder())
        {
            try
            {
                mediaRecorder.start();
            }
            catch (Exception ex)
            {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Illegal State Exception " + ex.getLocalizedMessage());
                releaseMediaRecorder();
                return false;
            }
        }
        else
        {
            return false;
        }

        mCameraButton.setVisibility(View.GONE);
        mDeleteButton.setVisibility(View.GONE);
        mMergeButton.setVisibility(View.GONE);
        mCaputreButton.setBackgroundResource(R.drawable.bg_record_icon);


        /*
          Record time count is in tenths of a second, so it is divided by 10 to compare with max duration.
          Record time count can not exceed max value
          If exceeded, capture button is hidden
         */
        if (MAX_DURATION <= recordTimeCount / 10)
        {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Cannot record time is exceeded " + recordTimeCount);
            mCaputreButton.setVisibility(View.INVISIBLE);
            return false;
        }

        // stopRecording takes the segment length as recordTimeCount minus this starting value.
        recordTimeStart = recordTimeCount;
        progressBarWidth = mProgress.getProgressBarWidth();
        // For example, a 1000 px bar gives 1000 / 150 ≈ 6.67 px per tick, so the bar fills exactly
        // when the 150-tick cap is reached.
        progressBarStep = (float) progressBarWidth / (float) (MAX_DURATION * 10);                                                           // To update progressView ten times on a second
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Progress " + progressBarStep + " " + progressBarWidth);

        // A new thread for each segment; stopRecording interrupts it when the segment ends.
        recordViewThread = new Thread(new RecordThread());
        recordViewThread.start();

        // Set only after everything above has succeeded, so a failed start leaves the state
        // unchanged.
        recording = true;
        return true;
    }

    /**
     * Ends the current segment. Callers are the button release, the tick thread at the cap,
     * onPause and onDestroy. A live tick thread means a segment is open: it is appended to
     * recordDataList, and if it is under 15 ticks it is removed again on the UI thread with a
     * warning. The recorder is then released, a kept segment is trimmed, and the buttons are
     * restored.
     */
    private synchronized void stopRecording()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Stop Recording");
        RecordData recordData = null;
        // After the interrupt below, this guard fails, so a second call for the same segment, such
        // as the cap stop followed by the button release, does not append it again.
        if(recordViewThread != null && recordViewThread.isAlive() && !recordViewThread.isInterrupted())
        {
            recordViewThread.interrupt();

            recordData = new RecordData();

            recordData.start = startPoint;
            recordData.end = endPoint;
            // Length in ticks. For example, a segment from tick 40 to tick 72 has a time of 32.
            recordData.time = recordTimeCount - recordTimeStart;
            recordData.videoFileName = videoFileName;

            recordDataList.add(recordData);

            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Start Time " + startPoint + " - " + endPoint);
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Record data time " + recordData.time);
            // For example, a segment that ends at 200 px leaves the next one starting at 197 px.
            startPoint = endPoint - PROGRESSBAR_GAP;

            // 15 ticks is 1.5 seconds. The entry just appended is the last in the list, so
            // deleteVideo removes exactly this segment, its file and its progress span.
            if(recordData.time < 15)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        deleteVideo();

                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }

                        toast = Toast.makeText(myContext, getString(R.string.video_record_long_warning), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }

        // Released before the recording flag changes; releaseMediaRecorder also locks the camera
        // back for preview use.
        releaseMediaRecorder();

        // stop recording
        if (recording)
        {
            recording = false;
            // Only segments kept above (at least 15 ticks) are trimmed and make the merge and
            // delete buttons visible.
            if (recordData != null && recordData.time >= 15)
            {
                trimVideo(recordData);
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mMergeButton.setVisibility(View.VISIBLE);
                        mDeleteButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Runs whether or not a segment was kept, undoing the disabling done on ACTION_DOWN and
        // restoring the idle button look.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDeleteButton.setEnabled(true);
                mMergeButton.setEnabled(true);
                mCaputreButton.setBackgroundResource(R.drawable.bg_record_passive_icon);
            }
        });
    }

    /**
     * Trim callbacks and the UI thread both change the count, so the count and the ended flag are
     * reached only through these synchronized methods.
     */
    private synchronized void increaseTrimCount()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Increase trim count " + numOfTrimTask);
        numOfTrimTask++;
    }

    private synchronized void decreaseTrimCount()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Decrease trim count " + numOfTrimTask);
        numOfTrimTask--;

        // Starts the merge when the last trim finishes after the merge button was pressed; the
        // merge button calls mergeVideo itself only when no trim is running.
        if (isVideoEnded() && numOfTrimTask == 0)
            mergeVideo();
    }

    private synchronized int getTrimCount()
    {
        return numOfTrimTask;
    }

    private synchronized boolean isVideoEnded()
    {
        return isVideoEnded;
    }

    private synchronized void setVideoEnded(boolean isVideoEnded) { this.isVideoEnded = isVideoEnded; }

    /**
     * Fills the server-provided trim template with the segment path, the output path and a length
     * of recordData.time - 5 ticks, split into whole seconds and tenths, then runs it with ffmpeg.
     * The trim count goes up first and comes back down in onFinish or when the command cannot
     * start.
     */
    private void trimVideo(RecordData recordData)
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Trim Video");
        increaseTrimCount();

        float time = recordData.time - 5;

        // For example, time 37 gives 32 ticks: secondParam 3 becomes "03" and msecondParam is 2.
        // Time 125 gives 120: "12" and 0.
        int secondParam = (int) (time / 10);
        int msecondParam = (int) (time % 10);

        String secondStr;

        if (secondParam >= 10)
            secondStr = "" + secondParam;
        else
            secondStr = "0" + secondParam;

        // The segment was appended just before this call, so size - 1 is its own index, the same
        // number as in its outputN.mp4 name.
        String outputTrimmed = videoDirPath + "/output_trimmed" + (recordDataList.size() - 1) + ".mp4";
        File fileTrimmed = new File(outputTrimmed);

        if (fileTrimmed.exists())
            fileTrimmed.delete();

        String outputVideo = videoDirPath + videoFileName;

        String cmdTrim = Scorp.getInstance().getClientVariables(this).trim_command_error_count_zero;

        cmdTrim = cmdTrim.trim().replace("__output__", outputVideo).replace("__secondsString__", secondStr)
                .replace("__milliseconds__", msecondParam+"").replace("__outputTrimmed__", outputTrimmed +"");

        // The command is split on single spaces, so each argument, paths included, must not
        // contain a space.
        String[] cmdTrimArr = cmdTrim.split(" ");

        // From here on, the list entry points at the trimmed file, unless the trim cannot start.
        // mergeVideo and deleteVideo read this name.
        recordData.videoFileName = "/output_trimmed" + (recordDataList.size() - 1) + ".mp4";
        FFmpeg ffmpegTrim = FFmpeg.getInstance(StopMotionActivity.this);

        try
        {
            ffmpegTrim.execute(cmdTrimArr, new ExecuteBinaryResponseHandler()
            {
                @Override
                public void onStart()
                {
                    LogManager.getInstance().logDebug("Cem", "On Start");
                }

                @Override
                public void onProgress(String s)
                {
                    LogManager.getInstance().logDebug("Cem", "On Progress");
                }

                @Override
                public void onFailure(String s)
                {
                    // Only shows a toast; the library still calls onFinish afterwards, which
                    // lowers the trim count.
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Failure " + s);
                    //In trim command error_count is zero
                    if (toast != null)
                    {
                        toast.cancel();
                        toast = null;
                    }

                    toast = Toast.makeText(myContext, getString(R.string.video_record_last_part_failure), Toast.LENGTH_LONG);
                    toast.show();
                }

                @Override
                public void onSuccess(String s)
                {
                    LogManager.getInstance().logDebug("Cem", "On Success");
                }

                @Override
                public void onFinish()
                {
                    LogManager.getInstance().logDebug("Cem", "On Finish");
                    // The count is lowered here for success and for failure alike, and
                    // decreaseTrimCount may then start a pending merge.
                    decreaseTrimCount();
                }
            });
        }
        catch (FFmpegCommandAlreadyRunningException e1)
        {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Trim not started " + e1.getLocalizedMessage());
            // The segment keeps its untrimmed recording and the count comes back down.
            recordData.videoFileName = videoFileName;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Lowered through the UI thread, so a merge that this decrement starts touches
                    // the views from that thread.
                    decreaseTrimCount();
                }
            });
        }
    }

    /**
     * Removes the last segment: it clears its span on the progress bar (flag 0), moves startPoint
     * and endPoint back to its start, subtracts time + 1 ticks from recordTimeCount, deletes its
     * file by the stored name and drops the entry. Called by the delete button and by
     * stopRecording for segments that are too short; does nothing but hide merge and delete when
     * the list is empty.
     */
    private synchronized void deleteVideo()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Delete Video");

        int length = recordDataList.size();
        if (length <= 0)
        {
            mMergeButton.setVisibility(View.INVISIBLE);
            mDeleteButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Deleting the only segment brings back the switch camera button and hides merge and
            // delete; with more segments left, both stay visible.
            if (length == 1)
            {
                mCameraButton.setVisibility(View.VISIBLE);
                mMergeButton.setVisibility(View.INVISIBLE);
                mDeleteButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                mMergeButton.setVisibility(View.VISIBLE);
                mDeleteButton.setVisibility(View.VISIBLE);
            }
            // Shown again because reaching the cap may have hidden it, and removing time frees
            // room to record.
            mCaputreButton.setVisibility(View.VISIBLE);
            recording = false;

            RecordData recordData = recordDataList.get(length - 1);
            mProgress.updateSegments(recordData.start, recordData.end, 0);
            startPoint = recordData.start;
            endPoint = startPoint;
            recordTimeCount= (int) (recordTimeCount - (recordData.time + 1));
            File file = new File(videoDirPath + recordData.videoFileName);
            file.delete();
            recordDataList.remove(length - 1);
        }
    }

    /**
     * Keeps a second merge from starting through repeated clicks or a finishing trim; a failure
     * clears it, and so does onResume.
     */
    private boolean isMergeInProgress = false;

    // Merge separate videos recorded by user with String file path.
    private synchronized void mergeVideo()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Video");
        if (!isMergeInProgress)
        {
            isMergeInProgress = true;
            mMergeButton.setEnabled(false);
            String outputFilePath = videoDirPath + "/output.mp4";
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Video " + outputFilePath);

            File outputFile = new File(outputFilePath);
            if (outputFile.exists())
                outputFile.delete();

            // Number of video recordings
            if (recordDataList.size() > 1)
            {

                String videoInputFilePath = videoDirPath + "/videos.txt";
                File inputFile = new File(videoInputFilePath);

                if (inputFile.exists())
                    inputFile.delete();

                try
                {
                    FileOutputStream fOut = new FileOutputStream(inputFile);

                    for (int cntr = 0; cntr < recordDataList.size(); cntr++)
                    {
                        RecordData recordData = recordDataList.get(cntr);
                        // Concat list syntax, one line per segment in recording order, for
                        // example: file '<videoDirPath>/output_trimmed0.mp4'.
                        String sLines = "file '" + videoDirPath + recordData.videoFileName + "'\n";
                        fOut.write(sLines.getBytes());
                    }

                    fOut.close();
                }
                catch (FileNotFoundException ex)
                {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "File not found ex " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
                catch (IOException ex)
                {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "File IOException " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }

                try
                {
                    String videoInputStringList = videoDirPath + "/videos.txt";

                    ffmpegCommand = Scorp.getInstance().getClientVariables(this).merge_command_error_count_zero;
                    // Every occurrence of the word ffmpeg is removed, so only the arguments remain
                    // for execute.
                    ffmpegCommand = ffmpegCommand.replace("ffmpeg", "");
                    ffmpegCommand = ffmpegCommand.replace("__videoInputListFile__", videoInputStringList);
                    ffmpegCommand = ffmpegCommand.replace("__orientation__", orientation + "");
                    ffmpegCommand = ffmpegCommand.replace("__videoOutputFile__", outputFilePath + "");
                    ffmpegCommand = ffmpegCommand.trim();

                    String[] command = ffmpegCommand.split(" ");

                    ffmpeg.execute(command, new ExecuteBinaryResponseHandler()
                    {
                        @Override
                        public void onStart() {
                            LogManager.getInstance().logDebug("Cem", "On Start");
                        }

                        @Override
                        public void onProgress(String s) {
                            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge on progress");
                        }

                        @Override
                        public void onFailure(String s) {
                            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge on failure");
                            if (toast != null) {
                                toast.cancel();
                                toast = null;
                            }

                            toast = Toast.makeText(myContext, getString(R.string.video_record_failure), Toast.LENGTH_LONG);
                            toast.show();

                            isMergeInProgress = false;
                            mMergeButton.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(String s) {
                            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge on success");
                            // isMergeInProgress stays set after success, so no further merge
                            // starts until onResume clears it.
                            openVideoProcessActivity();
                            setVideoEnded(false);
                        }

                        @Override
                        public void onFinish() {
                            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge on finish");
                            // Runs after success and after failure alike, so the button is always
                            // enabled again.
                            mMergeButton.setEnabled(true);
                        }
                    });
                }
                catch (FFmpegCommandAlreadyRunningException e1) { }
            }
            else if (recordDataList.size() == 1)
            {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "One file no merge necessary");
                // With one segment no ffmpeg run is needed; its file, trimmed or not, is copied to
                // the output path.
                RecordData recordData = recordDataList.get(0);
                File fileInput = new File(videoDirPath + recordData.videoFileName);
                File fileOutput = new File(outputFilePath);

                if (fileInput.exists())
                {
                    try
                    {
                        copy(fileInput, fileOutput);
                        openVideoProcessActivity();
                        setVideoEnded(false);
                    }
                    catch (IOException ex)
                    {
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge IOException " + ex.getLocalizedMessage());
                        ex.printStackTrace();
                        showMergeFailure();
                    }
                }
                else
                    showMergeFailure();

                mMergeButton.setEnabled(true);
            }
        }
    }

    /**
     * Shows the failure toast and clears the in-progress flag, so pressing merge again can retry.
     */
    private void showMergeFailure()
    {
        if (toast != null)
        {
            toast.cancel();
            toast = null;
        }

        toast = Toast.makeText(myContext, getString(R.string.video_record_failure), Toast.LENGTH_LONG);
        toast.show();
        isMergeInProgress = false;
    }

    /**
     * Copies the whole file in one FileChannel.transferTo call, from offset 0 to the source's
     * size.
     */
    private void copy(File src, File dst) throws IOException
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Copy File");
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    // Send video to VideoPreviewActivity.
    private void openVideoProcessActivity()
    {
        Intent intent = new Intent(StopMotionActivity.this, VideoPreviewActivity.class);
        intent.putExtra("selected_headline", this.selectedTopic);
        intent.putExtra("previewWidth",previewWidth);
        intent.putExtra("previewHeight",previewHeight);
        intent.putExtra("rotation",orientation);
        intent.putExtra("fromCreatePostFilter", fromFilter);
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // With the picker hidden and no intent extras, back reopens the picker instead of leaving;
        // with extras, or while the picker is shown, back behaves as usual.
        if(headlineView.getVisibility() == View.GONE)
        {
            if(getIntent().getExtras() == null)
            {
                showSelectHeadline(null);
            }
            else
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    // Set configuration for MediaRecorder.
    private boolean prepareMediaRecorder()
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Prepare media recorder");
        mediaRecorder = new MediaRecorder();

        if (mCamera == null)
        {
            // Configuration failed clean up
            releaseMediaRecorder();
            return false;
        }

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.stopPreview();
        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set orientation hint and CamcorderProfile
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Portrait hints: 270 degrees for the front camera and 90 for the back. In landscape
            // no hint is set and orientation keeps its earlier value.
            if(cameraSelection == Camera.CameraInfo.CAMERA_FACING_FRONT)
                orientation = 270;
            else
                orientation = 90;

            mediaRecorder.setOrientationHint(orientation);
        }

        mediaRecorder.setProfile(mCameraProfile);

        // Step 4: Set output file
        videoFileName = "/output" + recordDataList.size() + ".mp4";
        videoFilePath = videoDirPath + videoFileName;
        mediaRecorder.setOutputFile(videoFilePath);

        // Step 4.1: Set video duration
        mediaRecorder.setMaxDuration(MAX_DURATION * 1000);

        // Step 4.2: Set max video file size to 50 MB
        mediaRecorder.setMaxFileSize(MAX_FSIZE);

        // Step 5: Prepare configured MediaRecorder
        try
        {
            mediaRecorder.prepare();
        }
        catch (IllegalStateException ex)
        {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Illegal exception " + ex.getLocalizedMessage());
            releaseMediaRecorder();
            return false;
        }
        catch (IOException ex)
        {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "IOException prepare " + ex.getLocalizedMessage());
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    /**
     * reset and then release free the recorder; lock then takes the camera back from the recorder
     * so the app can change its parameters and preview again. Does nothing when no recorder
     * exists.
     */
    private void releaseMediaRecorder()
    {
        if (mediaRecorder != null)
        {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Release media recorder");
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }


    /**
     * Sets a focus area around the touch point when the camera supports metering areas, then
     * starts autofocus; without area support it only starts autofocus. Does nothing without an
     * open camera.
     */
    private void focusOnTouch(MotionEvent event)
    {
        if (mCamera != null)
        {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumMeteringAreas() > 0)
            {
                LogManager.getInstance().logDebug("Cem", "fancy !");
                Rect rect = calculateFocusArea(event.getX(), event.getY());

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                // Weight 800 on the Camera.Area scale of 1 to 1000.
                meteringAreas.add(new Camera.Area(rect, 800));
                parameters.setFocusAreas(meteringAreas);

                mCamera.setParameters(parameters);
                mCamera.autoFocus(mAutoFocusTakePictureCallback);
            }
            else
            {
                mCamera.autoFocus(mAutoFocusTakePictureCallback);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK returned to this activity finishes it as well.
        if (resultCode == RESULT_OK) finish();
    }

    /**
     * Maps a view coordinate onto the camera range from -1000 to 1000. For example, x = 270 on a
     * 1080 px wide view gives 0.25 × 2000 - 1000 = -500; clamp turns that into -750, so the
     * rectangle runs from -750 to -250 and is centred on the touch.
     */
    @NonNull
    private Rect calculateFocusArea(float x, float y)
    {
        int left = clamp(Float.valueOf((x / mPreview.getWidth()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / mPreview.getHeight()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Returns the rectangle's leading edge: the coordinate minus half the area size. When the
     * coordinate plus half the size would pass 1000 in either direction, it returns 1000 - size/2
     * or -1000 + size/2 instead.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize)
    {
        int result;
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000)
        {
            if (touchCoordinateInCameraReper > 0)
            {
                result = 1000 - focusAreaSize / 2;
            }
            else
            {
                result = -1000 + focusAreaSize / 2;
            }
        }
        else
        {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }

    /**
     * Called by the TextureView and also from onResume; it configures the camera and starts the
     * preview only when a camera actually opened.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Surface Texture Available");
        initializeCamera();

        if (mCamera != null)
        {
            mCamera.startPreview();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // A null or already released camera throws a RuntimeException here, which is swallowed so
        // the surface teardown can go on.
        try
        {
            mCamera.setPreviewCallback(null);
        }
        catch (RuntimeException ex)
        {
        }

        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }
}
