package com.lordavex.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lordavex.R;
import com.lordavex.RecordingModel;
import com.lordavex.adapters.HeadlineAdapter;
import com.lordavex.activities.SoundCategoryActivity;
import com.lordavex.network.RequestManager;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SearchTopicResponse;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.SentryHelper;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.AsyncRunnable;
import com.lordavex.utils.queue.FrameManager;
import com.lordavex.utils.queue.QueueManager;
import com.lordavex.views.StopMotionProgressBar;
import com.lordavex.views.TipView;
import com.lordavex.views.tooltip.ToolTipBuilder;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StopMotionActivityWithCameraSwitch extends AppCompatActivity implements TextureView.SurfaceTextureListener, ScorpApi.DiscoverListener, ScorpApi.TopicSearchListener {

    /**
     * Side of the tap-to-focus square in the camera's -1000..1000 coordinate space, so 500 spans a
     * quarter of each axis; calculateFocusArea and clamp place it around the touch point.
     */
    private static final int FOCUS_AREA_SIZE = 500;
    /**
     * Headline input is cut to this many characters by the LengthFilter that showSelectHeadline
     * installs after the AllCaps filter.
     */
    private final static int MAX_HEADLINE_LENGHT = 40;
    /**
     * Torch state for the back camera; being static it carries over into the next instance of this
     * activity, and changeCamera resets it to off whenever the back camera is chosen.
     */
    private static boolean flash = false;
    /**
     * Recording budget in ticks of the progress thread, one tick per roughly 10 ms sleep, so 1505
     * is about 15 s. Static, so every instance shares it; setVideoDurationWithoutExternalSound,
     * the rate buttons, startRecording and showSelectHeadline all overwrite it.
     */
    private static float MAX_DURATION = 1505;
    /**
     * Minimum hold time in milliseconds: a release sooner than this after recording began delays
     * onCaptureUp until it is reached. onCreate replaces it with the server's
     * camera_min_recordlength when that value is nonzero.
     */
    private static int MIN_VIDEO_LENGTH = 1600;
    /**
     * Pixels left empty between two progress-bar segments; stopRecording starts the next segment
     * this far past the end of the previous one.
     */
    private static final int PROGRESSBAR_GAP = 4;
    private static final int MAX_FSIZE = 50000000;
    /**
     * Request code that onActivityResult matches to send the sound picker's result to
     * setExternalSound.
     */
    private static int SOUND_CATEGORY_ACTIVITY_REQUEST_CODE = 3462;
    private ImageView mCameraButton;
    /**
     * Tick budget used when no external sound is chosen; the slow and fast buttons halve or double
     * it, and showSelectHeadline restores MAX_DURATION from it.
     */
    private float NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND = 1505;
    private Camera mCamera = null;
    private TextureView mPreview;
    /**
     * Facing that getCameraInstance looks for; it starts on the front camera and changeCamera
     * flips it.
     */
    private int cameraSelection = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private MediaRecorder mediaRecorder;
    /**
     * Sample rate forwarded to the preview activity: taken from the camcorder profile when the
     * microphone is recorded, or from the downloaded sound's first track when a sound is used;
     * 44100 until either happens.
     */
    private int audioSampleRate = 44100;

    /**
     * Orientation hint of the latest recording, set in prepareMediaRecorder: 90 for the back
     * camera and 270 for the front camera in portrait. A part with 270 is mirrored during
     * processing.
     */
    private int orientation = 0;
    private MergeRunnable mergeRunnable;

    private ViewGroup mCaptureButton;
    private View lytCameraButtons;

    /**
     * Compress jobs for the multi-part and single-part merge paths; as static fields they outlive
     * the instance that queued them, and cancellMergeVideoProcessingTasks cancels both.
     */
    public static CompressRunnable compressRunnable;
    public static CompressRunnable compressRunnableSingle;

    StopMotionProgressBar mProgress;

    /**
     * Width in pixels read from the progress bar at each recording start; divided by MAX_DURATION
     * it gives progressBarStep.
     */
    int progressBarWidth;


    /**
     * Limits the NRC_Record_Started analytics event to one per activity instance.
     */
    private boolean isRecordEventStored;
    /**
     * Count of parts queued for processing; processVideo raises it, and decreaseTrimCount starts
     * mergeVideo when it falls to zero after merge was tapped.
     */
    private int numOfTrimTask = 0;

    /**
     * True between a successful startRecording and the next stopRecording; onCaptureDown,
     * onCaptureUp, changeCamera and the progress thread all test it.
     */
    private boolean recording = false;
    /**
     * Set once the 150 ms long-press delay fires; ACTION_UP only stops recording when it is set,
     * so a quick tap records nothing.
     */
    private boolean isLongPressed = false;
    /**
     * Set when merge is tapped and cleared by CopyRunnable; read through the synchronized
     * accessors by decreaseTrimCount.
     */
    private boolean isVideoEnded = false;
    /**
     * Keeps mergeVideo from building the final video twice; only onResume clears it.
     */
    private boolean isMergeInProgress = false;
    /**
     * Limits initializeCamera's fallback to the other facing to one level of recursion.
     */
    private boolean isRetryingOtherCamera = false;
    /**
     * Volley queue for failed-video uploads, created on first use and stopped in onDestroy.
     */
    private RequestQueue failedUploadRequestQueue;
    /**
     * Index of the opened camera, used to look up its CamcorderProfile when the device has more
     * than one camera.
     */
    private int cameraId = 0;
    /**
     * Last merge command built by mergeVideo for the multi-part path.
     */
    String ffmpegCommand;
    /**
     * Instance whose binary initialize loads; the sound tempo helpers run their commands on it.
     */
    private FFmpeg ffmpeg;
    private HeadlineAdapter adapter;
    private HeadlineAdapter adapterSearch;


    private Context myContext;

    private View icnSelect;
    private EditText etHeadline;
    private ListView lstHeadlines;
    private ViewGroup headlineView;
    private Topic selectedTopic;
    /**
     * Pixels the progress bar advances per tick, width divided by MAX_DURATION; e.g. 1000 px over
     * 1505 ticks is about 0.66 px, so the bar fills as the budget runs out.
     */
    float progressBarStep;

    /**
     * Preview size picked in initializeCamera, left at 0 when no supported size falls in its
     * window; both go to the preview activity as extras.
     */
    private int previewHeight;
    private int previewWidth;

    private TextView txChar;

    private LinearLayout lytHandsfree;
    private TextSwitcher txHandsfreeCountdown;
    private ImageView mHandsfreeButton;
    /**
     * Non-null from a hands-free button press until stopHandsFreeMode; onBackPressed and onDestroy
     * test it to know hands-free is on.
     */
    private CountDownTimer handsFreeCountDownTimer;

    private ImageView mFlashButton;
    /**
     * High-quality profile of the open camera whose frame size is overwritten with the chosen
     * preview size, so recordings come out at exactly the preview's size.
     */
    private CamcorderProfile mCameraProfile;

    String vkLogPath;
    boolean cmdValidationFlag;

    private Toast toast;

    /**
     * Copy job of the single-part merge path, kept so it can be cancelled.
     */
    private CopyRunnable copyRunnable;

    /**
     * Ten random letters that name this session's video folder and that FFmpeg failure broadcasts
     * and frame jobs are tagged with; recreate() after a failure makes a new one.
     */
    private String sessionID;

    /**
     * Progress-bar pixel where the current segment starts; stopRecording moves it past a finished
     * segment and deleteVideo moves it back.
     */
    float startPoint = 0;
    /**
     * Progress-bar pixel where the current segment ends; the UI thread advances it by
     * progressBarStep per tick.
     */
    float endPoint = 0;

    /**
     * Turns the server's max_duration into ticks by dividing by 10 and adding 5, e.g. 15000 gives
     * 1500 + 5 = 1505. Any exception on the way, such as missing settings, falls back to 1505, and
     * the finally block copies the result into MAX_DURATION in both cases.
     */
    private void setVideoDurationWithoutExternalSound() {
        try {
            NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND = Scorp.getInstance().getWelcomeResponse(this).settings.record_options.max_duration / 10f;
            NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND += 5f;
        } catch (Exception e) {
            NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND = 1505;
        } finally {
            MAX_DURATION = NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND;
        }
    }

    /**
     * Builds the screen in a fixed order: session id and budget first, then the views,
     * initialize() for the buttons, then the topic and sound extras, and finally the record
     * options request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Open", null);


        // Made before initialize(), which names the session's video folder after it.
        sessionID = Utils.randomLetters(10);
        setVideoDurationWithoutExternalSound();

        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Create");

        setContentView(R.layout.activity_stop_motion);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        myContext = this;

        imgCamera = (ImageView) findViewById(R.id.imgCamera);
        mPreview = (TextureView) findViewById(R.id.surface_view);
        // Camera setup waits for onSurfaceTextureAvailable, which this listener receives once the
        // texture exists.
        mPreview.setSurfaceTextureListener(this);

        headlineView = (ViewGroup) findViewById(R.id.lytSelectHeadline);
        lstHeadlines = (ListView) findViewById(R.id.lstHeadlines);
        etHeadline = (EditText) findViewById(R.id.etNewHeadline);

        txChar = (TextView) findViewById(R.id.txCharCount);
        lytCameraButtons = findViewById(R.id.lytCameraButtons);

        icnSelect = findViewById(R.id.icnSelect);


        // A zero from the server keeps the default of 1600 ms.
        if (Scorp.getInstance().getClientVariables(this).camera_min_recordlength != 0)
            MIN_VIDEO_LENGTH = Scorp.getInstance().getClientVariables(this).camera_min_recordlength;

        // Must run before the topic handling below, since showSelectHeadline and selectHeadline
        // show and hide the capture, audio and rate views bound in initialize.
        initialize();

        // Check if topic is already selected
        Topic topic = null;
        // Without extras getExtras() returns null; the exception is swallowed and topic stays
        // null, which opens the topic picker.
        try {
            topic = getIntent().getExtras().getParcelable("topic_json");
        } catch (Exception ex) {
        }
        Boolean onSearch = false;
        try {
            onSearch = getIntent().getExtras().getBoolean("topic_title_onsearch");
        } catch (Exception e) {
        }
        // No topic opens the picker; a topic from search opens the picker with its title typed in;
        // any other topic is selected directly and the camera screen shows.
        if (topic == null) {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Headlines_Open", null);
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECTION_SCREEN, null);
            showSelectHeadline(null);
        } else {

            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Headline_Already_Selected", null);
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECTION_SCREEN, null);
            if (onSearch) {
                showSelectHeadline(topic.title);
            } else {
                selectedTopic = topic;
                selectHeadline(selectedTopic);

            }
        }


        SoundCategoryDetail externalSound = null;
        try {
            externalSound = getIntent().getExtras().getParcelable("externalAudio");
        } catch (Exception ex) {
        }


        // A sound passed in by the caller is downloaded at once and the add-audio button is dimmed
        // and disabled; goneToSoundCategory keeps onResume from dismissing the download HUD.
        if (externalSound != null) {
            goneToSoundCategory = true;
            setExternalSound(externalSound);
            imgAddAudioButton.setImageResource(R.drawable.btn_editaudio);
            mAddAudioButton.setAlpha(0.5f);
            mAddAudioButton.setEnabled(false);
        }


        // fromFilter records whether the caller set fromCreatePostFilter to true; it is sent as 1
        // or 0 with the record options request and forwarded to the preview activity.
        try {
            fromFilter = false;
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("fromCreatePostFilter") && getIntent().getExtras().getBoolean("fromCreatePostFilter")) {
                    fromFilter = true;
                }
            }
            // A launch without extras (the main screen's button) still requests the record
            // options, with no "f".
            int feedCode = getIntent().getIntExtra("f", -1);
            // Only askTopicCategories is taken from the reply; a failed request or bad JSON leaves
            // it at its default of false.
            new ScorpApi().fetchPostRecord(this, fromFilter ? 1 : 0, feedCode, externalSound != null ? externalSound.id : -1, new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String responseString) {
                    try {
                        JSONObject responseObject = new JSONObject(responseString);
                        JSONObject optionsObject = responseObject.getJSONObject("options");
                        askTopicCategories = optionsObject.getBoolean("ask_topic_categories_on_topic_creation");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void GenericResponseFailed() {

                }
            });
        } catch (Exception e) {
        }


    }

    /**
     * Returns to the topic picker and undoes the recording session: every part is deleted from the
     * end, the chosen sound and its player are dropped, the rate returns to normal and the budget
     * to the no-sound value. The picker's editor, text, list and select-icon listeners are
     * attached on each call.
     */
    private void showSelectHeadline(String title) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Headline_Selected", null);

        headlineView.setVisibility(View.VISIBLE);
        // deleteVideo removes the last part on each call, so calling it once per part empties the
        // list.
        for (int i = recordDataList.size(); i > 0; i--) {
            deleteVideo();
        }

        mCaptureButton.setVisibility(View.GONE);
        mCameraButton.setVisibility(View.GONE);
        mAddAudioButton.setVisibility(View.GONE);
        imgAddAudioButton.setImageResource(R.drawable.ic_add_audio);
        lnlRecordRate.setVisibility(View.GONE);
        lnlSelectedSound.setVisibility(View.GONE);
        // Clearing the file name and player makes the next recording use the microphone again,
        // because prepareMediaRecorder only records without it while a player exists.
        downloadedSoundFileName = null;
        if (soundMediaPlayer != null) {
            soundMediaPlayer.release();
        }
        soundMediaPlayer = null;
        currentlySelectedExternalSound = null;
        MAX_DURATION = NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND;
        recordRate = 1;

        // Only the normal-rate label is highlighted, matching recordRate = 1.
        cameraRateNormalTextView.setBackgroundColor(getResources().getColor(R.color.transparent_black4));
        cameraRateSlowTextView.setBackground(null);
        cameraRateFastTextView.setBackground(null);


        ((TextView) findViewById(R.id.txHeadline)).setVisibility(View.GONE);

        lytCameraButtons.setVisibility(View.GONE);


        // A title from a search launch is typed in; null or empty keeps the field's current text.
        if (title != null && !title.isEmpty()) {
            etHeadline.setText(title);
        }

        etHeadline.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Enter or the keyboard's Done action creates a topic from the trimmed text with
                // id -1, then asks the server whether that title exists; a failed check assumes it
                // does. Returning false lets the editor run its default action as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    Topic topic = new Topic();
                    topic.title = etHeadline.getText().toString().trim();
                    topic.id = -1;
                    selectHeadline(topic);
                    new ScorpApi().checkTopicExistence(StopMotionActivityWithCameraSwitch.this, selectedTopic.title, new ScorpApi.GenericResponseListener() {
                        @Override
                        public void GenericResponseSuccess(String responseString) {
                            try {
                                JSONObject responseObject = new JSONObject(responseString);
                                topicExists = responseObject.getBoolean("exists");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void GenericResponseFailed() {
                            topicExists = true;
                        }
                    });
                    // The analytics parameter records whether the field was empty when the topic
                    // was chosen.
                    Bundle params = new Bundle();

                    if (etHeadline != null) {
                        params.putString(AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_PARAM_KEY, etHeadline.getText().toString().isEmpty() ? AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_EMPTY_KEY : AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_NOT_EMPTY_KEY);
                    } else {
                        params.putString(AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_EMPTY_KEY);
                    }

                    AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT, params);

                }
                return handled;
            }
        });


        etHeadline.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the trimmed length, so spaces at either end are not counted.
                String headlineText = s.toString().trim();
                int length = headlineText.length();
                txChar.setText("" + length);
                // With text, the list is hidden until TopicSearchSucceed fills and shows it; with
                // none, popular topics are requested and the list is shown.
                if (length > 0) {
                    icnSelect.setVisibility(View.VISIBLE);
                    // ------------------ HEADLINE SEARCH ----------
                    lstHeadlines.setVisibility(View.GONE);
                    new ScorpApi().searchTopics(StopMotionActivityWithCameraSwitch.this, etHeadline.getText().toString().trim(), StopMotionActivityWithCameraSwitch.this);
                } else {
                    new ScorpApi().getPopularTopicsDefault(StopMotionActivityWithCameraSwitch.this, StopMotionActivityWithCameraSwitch.this);
                    icnSelect.setVisibility(View.GONE);
                    lstHeadlines.setVisibility(View.VISIBLE);
                }
            }
        });

        lstHeadlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A topic taken from the server's list is treated as existing, so no existence
                // check is made.
                selectedTopic = (Topic) parent.getItemAtPosition(position);
                selectHeadline(selectedTopic);
                topicExists = true;
                Bundle params = new Bundle();

                if (etHeadline != null) {
                    params.putString(AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_PARAM_KEY, etHeadline.getText().toString().isEmpty() ? AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_EMPTY_KEY : AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_NOT_EMPTY_KEY);
                } else {
                    params.putString(AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_EMPTY_KEY);
                }
                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECT, params);
            }
        });

        // Input is upper-cased first and then cut to MAX_HEADLINE_LENGHT characters.
        etHeadline.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_HEADLINE_LENGHT)});
        // The select icon, visible only while text is typed, does what Enter does: a new topic
        // with id -1 plus the existence check.
        icnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTopic = new Topic();
                selectedTopic.title = etHeadline.getText().toString().trim();
                selectedTopic.id = -1;
                selectHeadline(selectedTopic);
                new ScorpApi().checkTopicExistence(StopMotionActivityWithCameraSwitch.this, selectedTopic.title, new ScorpApi.GenericResponseListener() {
                    @Override
                    public void GenericResponseSuccess(String responseString) {
                        try {
                            JSONObject responseObject = new JSONObject(responseString);
                            topicExists = responseObject.getBoolean("exists");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void GenericResponseFailed() {
                        topicExists = true;
                    }
                });

                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_NEXT_BUTTON, null);
            }
        });

        getHeadlines();
    }


    /**
     * Hides the soft keyboard from whichever view has focus; without a focused view it does
     * nothing.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Stores the topic, switches from the picker to the camera controls and shows the topic's
     * title over the camera.
     */
    private void selectHeadline(Topic topic) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_CAMERA_SCREEN, null);
        this.selectedTopic = topic;
        hideHeadlineView();
        ((TextView) findViewById(R.id.txHeadline)).setText(topic.title);
    }

    /**
     * Shows the camera controls that showSelectHeadline hid, then offers the hands-free tooltip.
     */
    private void hideHeadlineView() {
        closeKeyboard();
        headlineView.setVisibility(View.GONE);
        mCaptureButton.setVisibility(View.VISIBLE);
        mAddAudioButton.setVisibility(View.VISIBLE);
        lnlRecordRate.setVisibility(View.VISIBLE);
        mCameraButton.setVisibility(View.VISIBLE);
        lytCameraButtons.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txHeadline)).setVisibility(View.VISIBLE);

        showHandsFreeTooltipIfNecessary();
    }

    /**
     * Shows the hands-free tooltip only on the first camera screen: the stored flag reads true
     * until the tooltip has been shown once and is then written false.
     */
    private void showHandsFreeTooltipIfNecessary() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tooltipShown = sharedPreferences.getBoolean("handsfreetooltipshown", true);
        if (tooltipShown) {
            TipView tip = new TipView(this);
            tip.setText(getString(R.string.handsfreetooltip));

            findViewById(R.id.handsfreeTooltipContainer).setVisibility(View.VISIBLE);
            // The tooltip hides itself after 4000 ms and is anchored to the container made visible
            // just above.
            new ToolTipBuilder.ToolTip(this)
                    .withAnchor(findViewById(R.id.handsfreeTooltipContainer), 3)
                    .withContentView(tip)
                    .withAutoHide(true)
                    .withDuration(4000)
                    .withMargin(10)
                    .withRootView((ViewGroup) findViewById(R.id.rootView))
                    .withStyle(new ToolTipBuilder.ToolTipStyle((int) getResources().getDimension(R.dimen.tooltip_size),
                            (int) getResources().getDimension(R.dimen.tooltip_size),
                            getResources().getColor(R.color.colorPrimary)))
                    .show();

            sharedPreferences.edit().putBoolean("handsfreetooltipshown", false).apply();
        }
    }

    /**
     * Fills the picker with popular topics; the reply arrives in DiscoverSuccess.
     */
    private void getHeadlines() {
        new ScorpApi().getPopularTopicsDefault(this, this);
    }

    /**
     * Replaces the list adapter with the popular topics; the list's visibility is left as the
     * caller set it.
     */
    @Override
    public void DiscoverSuccess(SearchTopicResponse discoverResponse) {
        adapter = new HeadlineAdapter(this, discoverResponse.topics);
        lstHeadlines.setAdapter(adapter);
        lstHeadlines.setDividerHeight(0);
    }

    public void DiscoverFailed() {

    }

    /**
     * Search results replace the list and make it visible again after afterTextChanged hid it.
     */
    @Override
    public void TopicSearchSucceed(SearchTopicResponse response) {
        adapter = new HeadlineAdapter(this, response.topics);
        lstHeadlines.setAdapter(adapter);
        lstHeadlines.setDividerHeight(0);
        lstHeadlines.setVisibility(View.VISIBLE);
    }

    public void UserSearchFailed() {

    }

    /**
     * Marks the activity paused so the FFmpeg failure receiver shows no dialog, ends any recording
     * in progress, gives up the camera and restores the saved system and notification volumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Pause");
        stopRecording();
        releaseCamera();
        setMuteAll(false);
    }

    /**
     * Read by the FFmpeg failure receiver, which shows no retry dialog while this is true.
     */
    private boolean isPaused = false;

    @Override
    public void onResume() {
        super.onResume();
        // While a sound download is pending the HUD stays up, because onDownloadComplete or
        // onDownloadFailed dismisses it.
        if (!goneToSoundCategory) {
            DialogManager.getInstance().dismissHud();
        }
        isPaused = false;
        // Merge, compress and copy jobs queued before the pause are cancelled; isMergeInProgress
        // is cleared below so a merge can start again.
        cancellMergeVideoProcessingTasks();
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Resume");
        // A device without a back-facing camera feature gets a warning and the activity finishes.
        if (!hasCamera(myContext)) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(myContext, getString(R.string.video_record_no_camera_warning), Toast.LENGTH_LONG);
            toast.show();
            finish();
        }

        // When the texture is still available after the pause the listener is not called again, so
        // camera setup is started here directly.
        if (mPreview.isAvailable()) {
            onSurfaceTextureAvailable(mPreview.getSurfaceTexture(), mPreview.getWidth(), mPreview.getHeight());
        }

        isMergeInProgress = false;
        // Unregistering first keeps the receiver registered only once across repeated resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFFMPEGFailedMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mFFMPEGFailedMessageReceiver, new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));

    }

    /**
     * Stops hands-free if it is on, unregisters the receiver, ends any recording, frees the camera
     * and the sound player, and stops the upload queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handsFreeCountDownTimer != null) {
            stopHandsFreeMode();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFFMPEGFailedMessageReceiver);
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Destroy Called");
        stopRecording();
        releaseCamera();
        if (soundMediaPlayer != null) {
            soundMediaPlayer.release();
            soundMediaPlayer = null;
        }
        if (failedUploadRequestQueue != null) {
            failedUploadRequestQueue.stop();
            failedUploadRequestQueue = null;
        }
    }

    /**
     * Cancels the four tracked jobs on the FFMPEG queue; per-part jobs are cancelled through each
     * RecordData.operation instead.
     */
    private void cancellMergeVideoProcessingTasks() {
        QueueManager.getInstance("FFMPEG").cancel(mergeRunnable, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(compressRunnable, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(compressRunnableSingle, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(copyRunnable, "FFMPEG");
    }

    /**
     * Receives the FFmpeg error broadcast on AsyncRunnable.ERROR_EVENT_NAME and abandons the whole
     * session: all queued jobs are cancelled, the video folder is cleared, both executors are shut
     * down and this session's frame job is cancelled. While visible it offers a retry that
     * recreates the activity, which starts over with a new session id.
     */
    private BroadcastReceiver mFFMPEGFailedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got message: " + intent.getStringExtra("TAG"));
            cancellMergeVideoProcessingTasks();
            if (recordDataList != null) {
                // Each part's last queued job is cancelled as well as the tracked merge jobs.
                for (RecordData data : recordDataList) {
                    QueueManager.getInstance("FFMPEG").cancel(data.operation, "FFMPEG");
                }
            }
            Utils.getInstance().clearVideoDirectory(StopMotionActivityWithCameraSwitch.this);
            QueueManager.getInstance("FFMPEG").shutdownExecutor("FFMPEG");
            FrameManager.getInstance(sessionID, StopMotionActivityWithCameraSwitch.this).cancelFrameRunnable(sessionID);
            QueueManager.getInstance("FRAME").shutdownExecutor("FRAME");
            // The retry dialog is skipped while the activity is finishing, destroyed or paused.
            if (!isFinishing() && !isDestroyed() && !isPaused) {
                DialogManager.getInstance().showVideoRecordFailedRetryDialog(StopMotionActivityWithCameraSwitch.this, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        DialogManager.getInstance().setHasVideoRecordTryAgainDialogShown(Boolean.valueOf(false));
                        recreate();
                    }
                });
            }
        }
    };


    /**
     * Opens the first camera whose facing matches cameraSelection and stores its index in
     * cameraId. Does nothing when a camera is already open; if none matches or opening throws,
     * mCamera stays null and initializeCamera falls back to the other facing.
     */
    private void getCameraInstance() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Get Camera Instance");
        try {
            if (mCamera == null) {
                releaseCamera();
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Released Camera");
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);

                    if (cameraInfo.facing == cameraSelection) {
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Num Of Cameras " + Camera.getNumberOfCameras());
                        mCamera = Camera.open(i);
                        cameraId = i;
                        return;
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Opens the camera if needed and configures it for portrait recording: preview size, profile,
     * frame-rate range, focus, orientation and preview texture, then sets the flash and switch
     * buttons. When no camera could be opened it tries the other facing once.
     */
    private void initializeCamera() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Initialize Camera");
        getCameraInstance();
        if (mCamera != null && mCamera.getParameters() != null) {
            Camera.Parameters cameraParams = mCamera.getParameters();
            // Set the preview size
            List<Camera.Size> cameraSizes = cameraParams.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes = cameraParams.getSupportedVideoSizes();

            // Keeps the largest size within 600..1280 wide and 480..780 high that is also a
            // supported video size; a candidate must beat the current best in both width and
            // height. E.g. 640x480, 1280x720, 960x720 gives 1280x720, since 960 is not wider. No
            // match leaves 0x0.
            int widthMax = 0;
            int heightMax = 0;
            for (int i = 0; i < cameraSizes.size(); i++) {
                // get the dimensions
                int width = cameraSizes.get(i).width;
                int height = cameraSizes.get(i).height;
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Width " + width + " - Height " + height);
                // getSupportedVideoSizes returns null when video uses the preview sizes, so the
                // preview list is checked instead.
                if (videoSizes != null) {
                    if (widthMax < width && heightMax < height && width >= 600 && width <= 1280 && height <= 780 && height >= 480 && isContainSize(videoSizes, width, height)) {
                        widthMax = width;
                        heightMax = height;
                    }
                } else {
                    if (widthMax < width && heightMax < height && width >= 600 && width <= 1280 && height <= 780 && height >= 480 && isContainSize(cameraSizes, width, height)) {
                        widthMax = width;
                        heightMax = height;
                    }
                }
            }

            previewWidth = widthMax;
            previewHeight = heightMax;

            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Max Width " + previewWidth + " Max Height " + previewHeight);

            if (Camera.getNumberOfCameras() > 1) {
                // The profile is looked up by the ID of the camera that was opened.
                mCameraProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            } else {
                // With a single camera the profile is looked up with the CAMERA_FACING_BACK
                // constant as the camera id.
                mCameraProfile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH);
            }

            // Overwriting the profile's frame size makes the recorder produce exactly the preview
            // size chosen above.
            mCameraProfile.videoFrameWidth = widthMax;
            mCameraProfile.videoFrameHeight = heightMax;

            cameraParams.setPreviewSize(mCameraProfile.videoFrameWidth, mCameraProfile.videoFrameHeight);

            // Scales the texture using the preview size just stored.
            updateTextureViewSize();

            // Picks the range with the highest minimum frame rate, keeping the first on ties; e.g.
            // [15000,30000] and [30000,30000] gives [30000,30000].
            int maxFPScoef = 0;
            int maxFPSindex = 0;
            List<int[]> fpsRange = cameraParams.getSupportedPreviewFpsRange();
            for (int i = 0; i < fpsRange.size(); i++) {
                Crashlytics.log(Log.ERROR, "CAMAERAACTIVITY", fpsRange.get(i)[0] + " - " + fpsRange.get(i)[1]);
                if (maxFPScoef < fpsRange.get(i)[0]) {
                    maxFPScoef = fpsRange.get(i)[0];
                    maxFPSindex = i;
                }
            }

            cameraParams.setPreviewFpsRange(fpsRange.get(maxFPSindex)[0], fpsRange.get(maxFPSindex)[1]);


            if (cameraParams.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Portrait display rotates the preview by 90 degrees, which is why
            // updateTextureViewSize swaps width and height.
            mCamera.setDisplayOrientation(90);
            // set Camera parameters
            cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            if (cameraParams.isAutoExposureLockSupported()) {
                cameraParams.setAutoExposureLock(false);
            }
            // None of the parameter changes above take effect until this call.
            mCamera.setParameters(cameraParams);
            // An IOException here is swallowed and the preview has no target.
            try {
                mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
            } catch (IOException e) {
            }


            // The flash button shows only for the back camera on a device with a flash.
            if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFlashButton.setVisibility(View.GONE);
            } else {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    mFlashButton.setVisibility(View.GONE);
                } else {
                    mFlashButton.setVisibility(View.VISIBLE);
                }
            }


            // The switch button is hidden on devices without a front camera and shown here only
            // while no part has been recorded.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                mCameraButton.setVisibility(View.GONE);
            } else if (recordDataList.size() == 0) {
                mCameraButton.setVisibility(View.VISIBLE);
            }
        } else if (!isRetryingOtherCamera) {
            // When no camera opened for the current facing, the other facing is tried once.
            isRetryingOtherCamera = true;
            // changeCamera flips cameraSelection and, with more than one camera, already reopens
            // and reconfigures; with one camera it only flips the facing, and the call below then
            // tries it. finally resets the flag so a later failure can fall back again.
            try {
                changeCamera();
                initializeCamera();
            } finally {
                isRetryingOtherCamera = false;
            }
        }
    }


    /**
     * Linear search for an exact width and height match in the list.
     */
    public boolean isContainSize(List<Camera.Size> sizes, int widht, int height) {
        for (int i = 0; i < sizes.size(); i++) {
            // get the dimensions
            int width = sizes.get(i).width;
            int hei = sizes.get(i).height;
            if (widht == width && height == hei) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales the preview to fill the screen without distortion, cropping the overflow around the
     * centre. Width and height are swapped because the preview is shown rotated. The axis with the
     * smaller ratio is scaled by the ratio of ratios: a 1280x720 preview on a 1080x2160 screen
     * gives 1080/720 = 1.5 and 2160/1280 = 1.6875, so scaleX = 1.125.
     */
    private void updateTextureViewSize() {
        int viewWidth = previewHeight;
        int viewHeight = previewWidth;
        float scale = 1;
        float scaleX = 1;
        float scaleY = 1;

        float dpWidth = Screens.getScreenWidth(getApplicationContext());
        float dpHeight = Screens.getScreenHeight(getApplicationContext());

        float recordingRatio = dpWidth / viewWidth;
        float previewRatio = dpHeight / viewHeight;

        if (previewRatio > recordingRatio) {
            scale = previewRatio / recordingRatio;
            scaleX = scale;
        } else {
            scale = recordingRatio / previewRatio;
            scaleY = scale;
        }


        // Scaling pivots on the screen centre so both sides are cropped equally.
        final int px = (int) (dpWidth / 2);
        final int py = (int) (dpHeight / 2);

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Scale: " + scaleX + "-" + scaleY + "-" + px + "-" + py + "-" + previewHeight + "-" + previewWidth);
        mPreview.setTransform(matrix);
    }

    /**
     * FEATURE_CAMERA means a camera facing away from the screen, so a front-only device counts as
     * having none.
     */
    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Frees the camera so the next initializeCamera or another app can open it; does nothing when
     * no camera is open.
     */
    private void releaseCamera() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Release camera called");
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Queued FFmpeg job that mirrors and/or retimes one part. The constructor names the output
     * after the last part and writes that name into the part at once, so the next step reads this
     * output. run() skips parts deleted meanwhile, stores itself as the part's operation, starts
     * FFmpeg and waits; onFinish finishes the job, after 100 ms on failure instead of 0.
     */
    public class FlipAndChangeRateRunnable extends AsyncRunnable {
        String ffmpegCommand;
        RecordData mRecordData;
        public FFmpeg flipFFMPEG;
        private String filePath;

        public FlipAndChangeRateRunnable(String name, String ffmpegCommand, RecordData recordData, String outputFileBase, String filePath) {
            super(name);
            this.ffmpegCommand = ffmpegCommand;
            this.mRecordData = recordData;
            // E.g. base /output_flipped with three parts gives /output_flipped2.mp4; this assumes
            // the part is the last in recordDataList, which holds when it is queued right after
            // stopRecording adds it.
            this.mRecordData.videoFileName = outputFileBase + (recordDataList.size() - 1) + ".mp4";
            this.filePath = filePath;
        }

        @Override
        public void run() {
            super.run();
            // RecordData.equals compares fields, so a part that deleteVideo removed is no longer
            // found and the job ends without running FFmpeg.
            int index = recordDataList.indexOf(mRecordData);
            if (index == -1) return;
            // Lets deleteVideo cancel this job through the part.
            mRecordData.operation = this;
            flipFFMPEG = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
            recordDataList.get(recordDataList.indexOf(mRecordData)).videoFileName = mRecordData.videoFileName;
            try {
                // Arguments are split on single spaces, so no token, file paths included, may
                // contain a space.
                flipFFMPEG.execute(ffmpegCommand.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {

                    @Override
                    public void onSuccess(String message) {
                        Log.d("FLIP_AND_CHANGE", "SUCCESS");
                    }

                    @Override
                    public void onProgress(String message) {
                        if (mRecordData != null) {
                            Log.d("FLIP_AND_CHANGE", "Progress " + mRecordData.videoFileName + "||| " + message);
                        }
                        // Progress lines are collected so they can be reported if the command
                        // fails.
                        addErrorMessage(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d("FLIP_AND_CHANGE", "Failure " + message);
                        isSuccessful = false;
                    }

                    @Override
                    public void onStart() {
                        Log.d("FLIP_AND_CHANGE", "START");
                    }

                    @Override
                    public void onFinish() {
                        Log.d("FLIP_AND_CHANGE", "FINISH");
                        sendErrorMessagesIfNecessary(ffmpegCommand);
                        // A failure calls sendErrorBroadcastMessage with the session id, and
                        // finishing is delayed 100 ms instead of 0.
                        if (!isSuccessful) {
                            sendErrorBroadcastMessage(sessionID);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FlipAndChangeRateRunnable.this.finish();
                            }
                        }, isSuccessful ? 0 : 100);
                    }
                });
                // finish() is only reached from the onFinish handler above, so the job is not
                // finished before FFmpeg reports completion.
                await();
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as FlipAndChangeRateRunnable for a command that only mirrors or re-encodes, as
     * built by flipVideo.
     */
    public class FlipRunnable extends AsyncRunnable {
        String ffmpegCommand;
        RecordData mRecordData;
        public FFmpeg flipFFMPEG;
        private String filePath;

        public FlipRunnable(String name, String ffmpegCommand, RecordData recordData, String outputFileBase, String filePath) {
            super(name);
            this.ffmpegCommand = ffmpegCommand;
            this.mRecordData = recordData;
            // Names the output after the last part, as the other jobs do.
            this.mRecordData.videoFileName = outputFileBase + (recordDataList.size() - 1) + ".mp4";
            this.filePath = filePath;
        }

        @Override
        public void run() {
            super.run();
            int index = recordDataList.indexOf(mRecordData);
            // A part deleted before the job started is skipped.
            if (index == -1) return;
            mRecordData.operation = this;
            flipFFMPEG = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
            recordDataList.get(recordDataList.indexOf(mRecordData)).videoFileName = mRecordData.videoFileName;
            try {
                flipFFMPEG.execute(ffmpegCommand.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {

                    @Override
                    public void onSuccess(String message) {
                        Log.d("FLIP", "SUCCESS");
                    }

                    @Override
                    public void onProgress(String message) {
                        if (mRecordData != null) {
                            Log.d("FLIP", "Progress " + mRecordData.videoFileName + "||| " + message);
                        }
                        addErrorMessage(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d("FLIP", "Failure " + message);
                        isSuccessful = false;
                    }

                    @Override
                    public void onStart() {
                        Log.d("FLIP", "START");
                    }

                    @Override
                    public void onFinish() {
                        Log.d("FLIP", "FINISH");
                        sendErrorMessagesIfNecessary(ffmpegCommand);
                        if (!isSuccessful) {
                            sendErrorBroadcastMessage(sessionID);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FlipRunnable.this.finish();
                            }
                        }, isSuccessful ? 0 : 100);
                    }
                });
                this.await();
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow for a retime-only command built by changeVideoRate.
     */
    public class ChangeRateRunnable extends AsyncRunnable {
        String ffmpegCommand;
        RecordData mRecordData;
        public FFmpeg rateFFMPEG;
        private String filePath;

        public ChangeRateRunnable(String name, String ffmpegCommand, RecordData recordData, String outputFileBase, String filePath) {
            super(name);
            this.ffmpegCommand = ffmpegCommand;
            this.mRecordData = recordData;
            this.mRecordData.videoFileName = outputFileBase + (recordDataList.size() - 1) + ".mp4";
            this.filePath = filePath;
        }

        @Override
        public void run() {
            super.run();
            int index = recordDataList.indexOf(mRecordData);
            if (index == -1) return;
            mRecordData.operation = this;
            rateFFMPEG = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
            recordDataList.get(recordDataList.indexOf(mRecordData)).videoFileName = mRecordData.videoFileName;
            try {
                rateFFMPEG.execute(ffmpegCommand.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {

                    @Override
                    public void onSuccess(String message) {
                        Log.d("CHANGE_RATE", "SUCCESS");
                    }

                    @Override
                    public void onProgress(String message) {
                        if (mRecordData != null) {
                            Log.d("CHANGE_RATE", "Progress " + mRecordData.videoFileName + "||| " + message);
                        }
                        addErrorMessage(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d("CHANGE_RATE", "Failure " + message);
                        isSuccessful = false;
                    }

                    @Override
                    public void onStart() {
                        Log.d("CHANGE_RATE", "START");
                    }

                    @Override
                    public void onFinish() {
                        Log.d("CHANGE_RATE", "FINISH");
                        sendErrorMessagesIfNecessary(ffmpegCommand);
                        if (!isSuccessful) {
                            sendErrorBroadcastMessage(sessionID);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChangeRateRunnable.this.finish();
                            }
                        }, isSuccessful ? 0 : 100);
                    }
                });
                this.await();
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Job that adds the chosen sound to one part. Unlike the others it fetches its part with
     * get(indexOf(...)), so a deleted part gives index -1, get throws, and the exception is logged
     * to Crashlytics before the job returns.
     */
    public class AddExternalSoundRunnable extends AsyncRunnable {
        public FFmpeg rateFFMPEG;
        String ffmpegCommand;
        RecordData mRecordData;
        private String filePath;

        public AddExternalSoundRunnable(String name, String ffmpegCommand, RecordData recordData, String outputFileBase, String filePath) {
            super(name);
            this.ffmpegCommand = ffmpegCommand;
            this.mRecordData = recordData;
            // Points the part at /output_sound_addedN.mp4; queued after the mirror job, this is
            // the last name set, and so the file that is merged, copied or deleted later.
            this.mRecordData.videoFileName = outputFileBase + (recordDataList.size() - 1) + ".mp4";
            this.filePath = filePath;
        }

        @Override
        public void run() {
            super.run();
            RecordData data;
            try {
                data = recordDataList.get(recordDataList.indexOf(mRecordData));
            } catch (IndexOutOfBoundsException ex) {
                Crashlytics.logException(ex);
                return;
            }
            if (data != null) {
                mRecordData.operation = this;
                rateFFMPEG = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
                data.videoFileName = mRecordData.videoFileName;
                try {
                    rateFFMPEG.execute(ffmpegCommand.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {

                        @Override
                        public void onSuccess(String message) {
                            Log.d("ADD_EXTERNAL_SOUND", "SUCCESS");
                        }

                        @Override
                        public void onProgress(String message) {
                            if (mRecordData != null) {
                                Log.d("ADD_EXTERNAL_SOUND", "Progress " + mRecordData.videoFileName + "||| " + message);
                            }
                            addErrorMessage(message);
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.d("ADD_EXTERNAL_SOUND", "Failure " + message);
                            isSuccessful = false;
                        }

                        @Override
                        public void onStart() {
                            Log.d("ADD_EXTERNAL_SOUND", "START");
                        }

                        @Override
                        public void onFinish() {
                            Log.d("ADD_EXTERNAL_SOUND", "FINISH");
                            sendErrorMessagesIfNecessary(ffmpegCommand);
                            if (!isSuccessful) {
                                sendErrorBroadcastMessage(sessionID);
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AddExternalSoundRunnable.this.finish();
                                }
                            }, isSuccessful ? 0 : 100);
                        }
                    });
                    this.await();
                } catch (FFmpegCommandAlreadyRunningException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ticks counted by the progress thread over all kept parts, compared with MAX_DURATION;
     * deleteVideo subtracts a removed part's ticks.
     */
    int recordTimeCount;
    /**
     * Progress thread of the current part; stopRecording interrupts it.
     */
    Thread recordViewThread;
    /**
     * recordTimeCount when the current part began; the part's length in ticks is the difference.
     */
    int recordTimeStart;
    /**
     * Sum of the kept parts' metadata durations in ms; startRecording seeks the sound from it.
     */
    long recordTimeInMilis;
    /**
     * Session folder; every file path below is built by appending a name with a leading slash.
     */
    private String videoDirPath;
    /**
     * File the recorder writes, /outputN.mp4 with N the index the part will get.
     */
    private String videoFileName;
    private String videoFilePath;

    /**
     * Runs the concat command built by mergeVideo. The FFmpeg call is posted to the main looper
     * 200 ms later while this worker waits in await(); onFinish finishes after 0 ms, or after 100
     * ms with a failure broadcast.
     */
    public class MergeRunnable extends AsyncRunnable {
        private final String ffmpegCommand;
        public FFmpeg mergeFFmpeg;

        public MergeRunnable(String name, String ffmpegCommand) {
            super(name);
            this.ffmpegCommand = ffmpegCommand;
        }

        @Override
        public void run() {
            super.run();
            // FFmpeg is started from the main thread, where its handlers also get their callbacks.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mergeFFmpeg = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
                    try {
                        mergeFFmpeg.execute(ffmpegCommand.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {
                            @Override
                            public void onSuccess(String message) {
                                Log.d(TAG, "SUCCESS");
                            }

                            @Override
                            public void onProgress(String message) {
                                Log.d(TAG, "PROGRESS " + message);
                                addErrorMessage(message);
                            }

                            @Override
                            public void onFailure(String message) {
                                Log.d(TAG, "FAILURE " + message);
                                isSuccessful = false;
                            }

                            @Override
                            public void onStart() {
                                Log.d(TAG, "START");
                            }

                            @Override
                            public void onFinish() {
                                Log.d(TAG, "FINISH");
                                sendErrorMessagesIfNecessary(ffmpegCommand);
                                if (!isSuccessful) {
                                    sendErrorBroadcastMessage(sessionID);
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MergeRunnable.this.finish();
                                    }
                                }, isSuccessful ? 0 : 100);
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
            await();
        }
    }

    public class CopyRunnable extends AsyncRunnable {
        RecordData mRecordData;
        String videoOutputFile;

        public CopyRunnable(String name, RecordData recordData, String videoOutputFile) {
            super(name);
            this.mRecordData = recordData;
            this.videoOutputFile = videoOutputFile;
        }

        @Override
        public void run() {
            super.run();
            Log.d("COPY", "COPY STARTED");
            String filePathFrom = videoDirPath + mRecordData.videoFileName;

            File fromFile = new File(filePathFrom);
            File toFile = new File(this.videoOutputFile);


            // If the source file is missing nothing is copied and the job still finishes.
            if (fromFile.exists()) {
                try {
                    Utils.copyFile(fromFile, toFile);
                    // Clears the ended flag that the merge button set, once the copy is done.
                    setVideoEnded(false);
                    // The HUD from mergeVideo is dismissed here only when the FRAME queue is idle.
                    if (!QueueManager.getInstance("FRAME").isActive("FRAME")) {
                        try {
                            DialogManager.getInstance().dismissHud();
                        } catch (Exception ex) {

                        }
                    }
                } catch (IOException e) {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge IOException " + e.getLocalizedMessage());
                    addErrorMessage(e.getLocalizedMessage());
                    sendErrorMessagesIfNecessary(e);
                    e.printStackTrace();
                }
            }

            Log.d("COPY", "COPY FINISHED");
            finish();
        }
    }

    /**
     * Runs the server's compress command from output.mp4 to compressed.mp4, posted to the main
     * looper after 200 ms while the worker waits; success and failure are handled as in
     * MergeRunnable.
     */
    public class CompressRunnable extends AsyncRunnable {
        public FFmpeg compressFFmpeg;
        public final String ffmpegCommand;

        public CompressRunnable(String name, final String ffmpegCommand) {
            super(name);
            this.ffmpegCommand = ffmpegCommand;
        }

        @Override
        public void run() {
            super.run();
            Log.d("SAVEPROG", "CompressRunnable run");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    compressFFmpeg = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
                    try {
                        compressFFmpeg.execute(ffmpegCommand.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {
                            @Override
                            public void onSuccess(String message) {
                                Log.d(TAG, "SUCCESS");
                            }

                            @Override
                            public void onProgress(String message) {
                                Log.d(TAG, "PROGRESS " + message);
                                addErrorMessage(message);
                            }

                            @Override
                            public void onFailure(String message) {
                                Log.d(TAG, "FAILURE " + message);
                                isSuccessful = false;
                            }

                            @Override
                            public void onStart() {
                                Log.d(TAG, "START");
                            }

                            @Override
                            public void onFinish() {
                                Log.d(TAG, "FINISH");
                                sendErrorMessagesIfNecessary(ffmpegCommand);
                                if (!isSuccessful) {
                                    sendErrorBroadcastMessage(sessionID);
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CompressRunnable.this.finish();
                                    }
                                }, isSuccessful ? 0 : 100);
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
            await();
        }

    }

    /**
     * One recorded part, created in stopRecording and kept in recordDataList.
     */
    class RecordData {
        /**
         * Length from the file's metadata in ms, set by checkIfVideoValid; used for the sound
         * offset and the preview list.
         */
        long durationInMilis;
        /**
         * Progress-bar pixels where the part's segment starts and ends.
         */
        float start;
        float end;
        /**
         * Length in progress ticks of about 10 ms each.
         */
        float time;
        /**
         * Orientation hint used while recording: 270 for the front and 90 for the back camera in
         * portrait.
         */
        int orientation;
        long startDate;
        long endDate;
        /**
         * Last FFmpeg job that started for the part, cancelled by deleteVideo.
         */
        AsyncRunnable operation;
        /**
         * Current file of the part, relative to videoDirPath; each queued job replaces it with its
         * own output name.
         */
        String videoFileName;
        /**
         * Rate code copied from recordRate when the part ends: 0 slow, 1 normal, 2 fast.
         */
        int recordRate = 1;

        /**
         * Parts are equal when segment, ticks, duration and orientation match; indexOf and remove
         * on recordDataList rely on this, while file name, job and rate are not compared.
         */
        @Override
        public boolean equals(Object obj) {

            if (obj == this) return true;
            if (obj == null) return false;
            if (obj instanceof RecordData) {
                RecordData blabla = (RecordData) obj;
                return (blabla.start == start && blabla.end == end && blabla.time == time && blabla.durationInMilis == durationInMilis && blabla.orientation == orientation);
            } else {
                return false;
            }
        }

    }

    /**
     * Parts in recording order; part i is recorded to /output{i}.mp4, so parts are only appended
     * or removed at the end.
     */
    List<RecordData> recordDataList = new ArrayList<RecordData>();

    /**
     * Wall-clock time the long press fired, compared with the release time against
     * MIN_VIDEO_LENGTH.
     */
    long startTime = 0;

    /**
     * Whether the first move of the current touch has been stored; ACTION_UP clears it.
     */
    private boolean isActionMoveEventStored = false;
    private float lastActionMoveEventBeforeUpX;
    private float lastActionMoveEventBeforeUpY;
    /**
     * Main-thread handler that delays and cancels mLongPressed.
     */
    final Handler handler = new Handler();

    /**
     * Runs 150 ms after the capture button is pressed: notes the start time, locks delete and
     * merge while recording (stopRecording unlocks them) and starts recording.
     */
    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Capture Clicked");
            mDeleteButton.setEnabled(false);
            mMergeButton.setEnabled(false);
            isLongPressed = true;
            onCaptureDown();
        }
    };

    /**
     * Only logs whether a tap-to-focus succeeded.
     */
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                LogManager.getInstance().logDebug("tap_to_focus", "success!");
            } else {
                LogManager.getInstance().logDebug("tap_to_focus", "fail!");
            }
        }
    };

    /**
     * Starts recording when the countdown ends and makes the dark overlay transparent while
     * keeping it up to catch the stop tap.
     */
    private void startHandsFreeMode() {
        onCaptureDown();
        txHandsfreeCountdown.setVisibility(View.GONE);
        lytHandsfree.setBackgroundResource(R.color.transparent);
    }

    /**
     * Ends hands-free: stops recording, hides and resets the overlay and drops the timer, which
     * must be non-null, as both callers check.
     */
    private void stopHandsFreeMode() {
        onCaptureUp();
        lytHandsfree.setVisibility(View.GONE);
        lytHandsfree.setBackgroundResource(R.color.transparent_black);
        handsFreeCountDownTimer.cancel();
        lytHandsfree.setOnClickListener(null);
        handsFreeCountDownTimer = null;
    }

    /**
     * Binds the camera screen's controls and listeners, creates the session folder and loads the
     * FFmpeg binary. Runs once from onCreate before any headline or camera code uses these views.
     */
    private void initialize() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Initialize");

        //Change camera button
        mCameraButton = (ImageView) findViewById(R.id.switchCameraIcon);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCamera();
            }
        });

        //Flash button
        mFlashButton = (ImageView) findViewById(R.id.flashIcon);
        mFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Flash Clicked");
                // The flash toggles only on the back camera; TORCH keeps the light on during
                // recording.
                if (cameraSelection != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Camera.Parameters parameter = mCamera.getParameters();
                    if (flash) {
                        flash = false;
                        mFlashButton.setImageResource(R.drawable.video_flash_no);
                        parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        flash = true;
                        mFlashButton.setImageResource(R.drawable.video_flash);
                        parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    mCamera.setParameters(parameter);
                }
            }
        });

        mCaptureButton = (ViewGroup) findViewById(R.id.btn_capture);
        mCaptureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A press starts recording only after 150 ms; releasing sooner cancels it, and a
                // move of more than 20 px also cancels a start still pending.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.postDelayed(mLongPressed, 150);
                        return true;
                    case MotionEvent.ACTION_UP:
                        isActionMoveEventStored = false;
                        handler.removeCallbacks(mLongPressed);
                        if (isLongPressed) {
                            long endTime = System.currentTimeMillis();
                            // Keep recording until the minimum length is reached
                            if (endTime - startTime < MIN_VIDEO_LENGTH) {
                                // E.g. MIN_VIDEO_LENGTH 1600 and a release after 600 ms: the stop
                                // is posted 1000 ms later and the button stays disabled until
                                // then.
                                mCaptureButton.setEnabled(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isLongPressed = false;
                                        onCaptureUp();
                                        mCaptureButton.setEnabled(true);
                                    }
                                }, MIN_VIDEO_LENGTH - (endTime - startTime));
                            } else {
                                isLongPressed = false;
                                onCaptureUp();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_HOVER_MOVE:
                        // The first move fixes the reference point and later moves are measured
                        // from it, not from the previous move. From (0,0), a move to (12,16) is
                        // exactly 20 px and keeps the start pending; (15,16) at about 21.9 px
                        // cancels it. A recording already running is not stopped.
                        if (!isActionMoveEventStored) {
                            isActionMoveEventStored = true;
                            lastActionMoveEventBeforeUpX = event.getX();
                            lastActionMoveEventBeforeUpY = event.getY();
                        } else {
                            float x = event.getX();
                            float y = event.getY();
                            float x1 = lastActionMoveEventBeforeUpX;
                            float y1 = lastActionMoveEventBeforeUpY;
                            if (Math.sqrt((y - y1) * (y - y1) + (x - x1) * (x - x1)) > 20) {
                                handler.removeCallbacks(mLongPressed);
                            }
                        }
                        return true;
                    default:
                        return true;
                }

            }
        });

        mProgress = (StopMotionProgressBar) findViewById(R.id.progressbar);

        mDeleteButton = (ImageView) findViewById(R.id.deleteButton);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteVideo();
            }
        });

        mMergeButton = (ImageView) findViewById(R.id.mergeButton);
        mMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Clicked");
                // Marks the video as finished before merging; CopyRunnable clears the mark again.
                setVideoEnded(true);
                mergeVideo();
            }
        });
        // Hidden until the first part is kept.
        mMergeButton.setVisibility(View.INVISIBLE);

        recordTimeCount = 0;
        // Per-session folder named after sessionID, created if it does not exist.
        videoDirPath = Utils.getInstance().createVideoFolder(this, sessionID);
        File dir = new File(videoDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        vkLogPath = videoDirPath + "vk.log";

        cmdValidationFlag = false;
        ffmpeg = FFmpeg.getInstance(StopMotionActivityWithCameraSwitch.this);
        try {
            // The binary is loaded once here; a failure or an unsupported device is ignored.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onSuccess() {
                    super.onSuccess();
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
        }

        etHeadline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SEARCH, null);
            }
        });

        lytHandsfree = (LinearLayout) findViewById(R.id.lyt_handfree);
        txHandsfreeCountdown = (TextSwitcher) findViewById(R.id.txHandsfreeCountdown);
        txHandsfreeCountdown.setInAnimation(this, android.R.anim.fade_in);
        txHandsfreeCountdown.setOutAnimation(this, android.R.anim.fade_out);

        mHandsfreeButton = (ImageView) findViewById(R.id.handsfreeIcon);
        mHandsfreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, "RC_HandsFree_Open", null);
                // The text starts at 3 and each tick of the 4 s timer shows the whole seconds
                // left; onFinish starts recording and makes a tap on the overlay stop it.
                txHandsfreeCountdown.setText("3");
                lytHandsfree.setVisibility(View.VISIBLE);
                txHandsfreeCountdown.setVisibility(View.VISIBLE);
                handsFreeCountDownTimer = new CountDownTimer(4000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        txHandsfreeCountdown.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        startHandsFreeMode();
                        lytHandsfree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stopHandsFreeMode();
                            }
                        });
                    }
                }.start();

            }
        });


        cameraRateSlowTextView = (TextView) findViewById(R.id.camera_rate_slow_textview);
        cameraRateSlowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rate can only change while the merge button is not visible; stopRecording
                // shows it after a kept part, and deleteVideo hides it only when the last part is
                // deleted.
                if (mMergeButton.getVisibility() != View.VISIBLE) {
                    cameraRateSlowTextView.setBackgroundResource(R.drawable.bg_camera_record_selected_left_rate);
                    cameraRateNormalTextView.setBackground(null);
                    cameraRateFastTextView.setBackground(null);
                    // Slow: the sound plays at 2x and the budget is halved, e.g. 1505 / 2 = 752.5
                    // ticks, about 7.5 s of capture that processing stretches to about 15 s; at 2x
                    // that capture covers about 15 s of sound, so the two line up.
                    if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                        soundMediaPlayer.stopPlayback();
                        soundMediaPlayer.setPlaybackSpeed(2f);
                        soundMediaPlayer.setDataSource(Uri.parse(Utils.getInstance().createVideoFolder(StopMotionActivityWithCameraSwitch.this, sessionID) + "/" + downloadedSoundFileName));
                        soundMediaPlayer.prepareAsync();
                        MAX_DURATION = EXTERNAL_SOUND_DURATION / 2;
                    } else {
                        MAX_DURATION = NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND / 2;
                    }
                    // Rate code 0 means slow for processing, sound offsets and the sound seek.
                    recordRate = 0;
                } else {
                    String text = getString(R.string.delete_other_parts);
                    Spannable centeredText = new SpannableString(text);
                    centeredText.setSpan(
                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, text.length() - 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Toast.makeText(StopMotionActivityWithCameraSwitch.this, centeredText, Toast.LENGTH_LONG).show();
                }

                Bundle params = new Bundle();
                params.putString(AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_SLOW_VALUE);
                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED, params);
            }
        });

        cameraRateNormalTextView = (TextView) findViewById(R.id.camera_rate_normal_textview);
        cameraRateNormalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMergeButton.getVisibility() != View.VISIBLE) {
                    cameraRateNormalTextView.setBackgroundColor(getResources().getColor(R.color.transparent_black4));
                    cameraRateSlowTextView.setBackground(null);
                    cameraRateFastTextView.setBackground(null);
                    // Normal: the sound plays at 1x and the full budget applies.
                    if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                        soundMediaPlayer.stopPlayback();
                        soundMediaPlayer.setPlaybackSpeed(1f);
                        soundMediaPlayer.setDataSource(Uri.parse(Utils.getInstance().createVideoFolder(StopMotionActivityWithCameraSwitch.this, sessionID) + "/" + downloadedSoundFileName));
                        soundMediaPlayer.prepareAsync();
                        MAX_DURATION = EXTERNAL_SOUND_DURATION;
                    } else {
                        MAX_DURATION = NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND;
                    }
                    recordRate = 1;
                } else {
                    String text = getString(R.string.delete_other_parts);
                    Spannable centeredText = new SpannableString(text);
                    centeredText.setSpan(
                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, text.length() - 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Toast.makeText(StopMotionActivityWithCameraSwitch.this, centeredText, Toast.LENGTH_LONG).show();
                }

                Bundle params = new Bundle();
                params.putString(AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_NORMAL_VALUE);
                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED, params);
            }
        });


        cameraRateFastTextView = (TextView) findViewById(R.id.camera_rate_fast_textview);
        cameraRateFastTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMergeButton.getVisibility() != View.VISIBLE) {
                    cameraRateFastTextView.setBackgroundResource(R.drawable.bg_camera_record_selected_right_rate);
                    cameraRateSlowTextView.setBackground(null);
                    cameraRateNormalTextView.setBackground(null);
                    // Fast: the sound plays at 0.5x and the budget doubles, e.g. 1505 / 0.5 = 3010
                    // ticks, about 30 s of capture that processing halves to about 15 s.
                    if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                        soundMediaPlayer.stopPlayback();
                        soundMediaPlayer.setPlaybackSpeed(0.5f);
                        soundMediaPlayer.setDataSource(Uri.parse(Utils.getInstance().createVideoFolder(StopMotionActivityWithCameraSwitch.this, sessionID) + "/" + downloadedSoundFileName));
                        soundMediaPlayer.prepareAsync();
                        MAX_DURATION = (EXTERNAL_SOUND_DURATION) / 0.5f;
                    } else {
                        MAX_DURATION = NORMAL_DURATION_WITHOUT_EXTERNAL_SOUND / 0.5f;
                    }
                    recordRate = 2;
                } else {
                    String text = getString(R.string.delete_other_parts);
                    Spannable centeredText = new SpannableString(text);
                    centeredText.setSpan(
                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, text.length() - 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Toast.makeText(StopMotionActivityWithCameraSwitch.this, centeredText, Toast.LENGTH_LONG).show();
                }

                Bundle params = new Bundle();
                params.putString(AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_FAST_VALUE);
                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SPEED_CHANGED, params);
            }
        });

        imgAddAudioButton = (ImageView) findViewById(R.id.imgAddAudio);
        mAddAudioButton = (ViewGroup) findViewById(R.id.btn_addaudio);
        mAddAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps onResume from dismissing the HUD while the picker is open or its sound
                // downloads.
                goneToSoundCategory = true;
                AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_ADD_MUSIC_TAPPED, null);

                Intent soundCategoryIntent = new Intent(StopMotionActivityWithCameraSwitch.this, SoundCategoryActivity.class);
                // The picker gets the chosen topic's id, which is -1 for a typed topic.
                soundCategoryIntent.putExtra("topicId", selectedTopic.id);
                StopMotionActivityWithCameraSwitch.this.startActivityForResult(soundCategoryIntent, SOUND_CATEGORY_ACTIVITY_REQUEST_CODE);

            }
        });


        lnlRecordRate = (LinearLayout) findViewById(R.id.lnl_record_rate);
        lnlSelectedSound = (LinearLayout) findViewById(R.id.lnl_selected_sound);
        txtSelectedSound = (TextView) findViewById(R.id.txt_selected_sound);
        txtSelectedSound.setSelected(true);
        imgSoundAd = (ImageView) findViewById(R.id.img_sound_ad);

        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(this);
        // The sound ad image shows only when the server's music_category_ad_mode is 1.
        if (welcomeResponse != null && welcomeResponse.settings != null && welcomeResponse.settings.extra_options != null && welcomeResponse.settings.extra_options.ads.music_category_ad_mode == 1) {
            imgSoundAd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips between front and back cameras, refused while recording. With more than one camera it
     * resets the flash to off, reopens and reconfigures the camera and restarts the preview; with
     * one camera it only warns, though cameraSelection has already flipped, which
     * initializeCamera's fallback relies on.
     */
    private void changeCamera() {


        if (recording) {
            return;
        }
        if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraSelection = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraSelection = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        if (Camera.getNumberOfCameras() > 1) {

            if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFlashButton.setVisibility(View.GONE);
            } else {
                mFlashButton.setVisibility(View.VISIBLE);
                flash = false;
                mFlashButton.setImageResource(R.drawable.video_flash_no);
            }
            releaseCamera();
            initializeCamera();

            mCamera.startPreview();
        } else {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(myContext, getString(R.string.video_record_one_camera_warning), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Starts recording unless already recording; failures are logged and swallowed, leaving
     * recording false.
     */
    private void onCaptureDown() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Down");
        try {
            if (!recording) {
                startRecording();
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Down IOException " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops only an active recording, so a release after a failed start does nothing.
     */
    private void onCaptureUp() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Up");
        if (recording) {
            stopRecording();
        }
    }


    /**
     * Queues processing for the part just kept, the last in recordDataList: raises the trim count,
     * sets the part's file to its raw recording, then queues the mirror/retime job and, with a
     * sound chosen, the sound job. The sound job reads the first job's output, so it depends on
     * the FFMPEG queue running them in order.
     */
    private void processVideo(RecordData mRecordData) {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Trim Video");
        increaseTrimCount();
        // Removes a trimmed file with this index left over from an earlier part.
        String outputFilePath = videoDirPath + "/output_trimmed" + (recordDataList.size() - 1) + ".mp4";
        File outputFile = new File(outputFilePath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        String videoFileName = "/output" + (recordDataList.size() - 1) + ".mp4";

        mRecordData.videoFileName = videoFileName;

        flipAndChangeRateVideo(mRecordData);
        addExternalSound(mRecordData);
    }

    /**
     * Builds one command that mirrors front-camera parts and applies the rate. Orientation 270
     * writes /output_flippedN.mp4 with hflip, any other writes /output_fixN.mp4 without it. Normal
     * rate re-encodes at 25 fps; slow doubles the timestamps (setpts=2.0) and fast halves them at
     * 50 fps, so a 2 s fast capture becomes 1 s.
     */
    public void flipAndChangeRateVideo(RecordData mRecordData) {
        String filePath = videoDirPath + "/output" + (recordDataList.size() - 1) + ".mp4";
        int orientation = 270;
        if (mRecordData.orientation == orientation) {
            String flippedFilePath = videoDirPath + "/output_flipped" + (recordDataList.size() - 1) + ".mp4";
            if (new File(flippedFilePath).exists()) {
                new File(flippedFilePath).delete();
            }
            String command = "-i " + filePath + " -preset ultrafast -strict -2 -vf hflip -loglevel debug -metadata:s:v:0 rotate=0 -r 25 " + flippedFilePath;
            // Any rate other than 1 starts from the slow command and swaps in the fast one unless
            // the rate is 0.
            if (recordRate != 1) {
                String videoFPS = String.valueOf(50);
                String fastCommand;
                if (downloadedSoundFileName != null) {
                    // With a sound, only the filtered video stream is mapped, so the sound job
                    // supplies all audio.
                    fastCommand = "-i " + filePath + " -r " + videoFPS + " -filter_complex [0:v]hflip,setpts=0.5*PTS[v] -map [v] -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + flippedFilePath;
                    command = "-i " + filePath + " -filter_complex [0:v]hflip,setpts=2.0*PTS[v] -map [v] -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + flippedFilePath;
                    if (recordRate != 0) {
                        command = fastCommand;
                    }
                } else {
                    // Without a sound, atempo retimes the microphone track by the same factor as
                    // the video.
                    fastCommand = "-i " + filePath + " -r " + videoFPS + " -filter_complex [0:v]hflip,setpts=0.5*PTS[v];[0:a]atempo=2.0[a] -map [v] -map [a] -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + flippedFilePath;
                    command = "-i " + filePath + " -filter_complex [0:v]hflip,setpts=2.0*PTS[v];[0:a]atempo=0.5[a] -map [v] -map [a] -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + flippedFilePath;
                    if (recordRate != 0) {
                        command = fastCommand;
                    }
                }
            }
            command = command.trim();
            Log.e("ffmpegCommand", command);
            QueueManager.getInstance("FFMPEG").execute(new FlipAndChangeRateRunnable("FLIP_AND_CHANGE", command, mRecordData, "/output_flipped", filePath), "FFMPEG");
        } else {
            String audio_fixFilePath = videoDirPath + "/output_fix" + (recordDataList.size() - 1) + ".mp4";
            if (new File(audio_fixFilePath).exists()) {
                new File(audio_fixFilePath).delete();
            }
            String command = "-i " + filePath + " -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 -r 25 " + audio_fixFilePath;
            if (recordRate != 1) {
                String videoFPS = String.valueOf(50);
                String fastCommand;
                if (downloadedSoundFileName != null) {
                    // The same choice without hflip; with a sound, -filter:v leaves the audio
                    // stream out of the filtering.
                    fastCommand = "-i " + filePath + " -r " + videoFPS + " -filter:v setpts=0.5*PTS -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + audio_fixFilePath;
                    command = "-i " + filePath + " -filter:v setpts=2.0*PTS -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + audio_fixFilePath;
                    if (recordRate != 0) {
                        command = fastCommand;
                    }
                } else {
                    fastCommand = "-i " + filePath + " -r " + videoFPS + " -filter_complex [0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a] -map [v] -map [a] -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + audio_fixFilePath;
                    command = "-i " + filePath + " -filter_complex [0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a] -map [v] -map [a] -threads 5 -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 " + audio_fixFilePath;
                    if (recordRate != 0) {
                        command = fastCommand;
                    }
                }
            }
            command = command.trim();
            // Queued under the name CCOPY; the part's file becomes /output_fixN.mp4.
            QueueManager.getInstance("FFMPEG").execute(new FlipAndChangeRateRunnable("CCOPY", command, mRecordData, "/output_fix", filePath), "FFMPEG");
        }
    }

    /**
     * Mirror-only variant: hflip to /output_flippedN.mp4 for orientation 270, otherwise a plain 25
     * fps re-encode to /output_fixN.mp4, with no rate change.
     */
    public void flipVideo(RecordData mRecordData) {
        if (mRecordData.orientation == 270) {
            String filePath = videoDirPath + "/output" + (recordDataList.size() - 1) + ".mp4";
            String flippedFilePath = videoDirPath + "/output_flipped" + (recordDataList.size() - 1) + ".mp4";
            if (new File(flippedFilePath).exists()) {
                new File(flippedFilePath).delete();
            }
            String command = "-i " + filePath + " -preset ultrafast -strict -2 -vf hflip -loglevel debug -metadata:s:v:0 rotate=0 -r 25 " + flippedFilePath;
            QueueManager.getInstance("FFMPEG").execute(new FlipRunnable("FLIP", command, mRecordData, "/output_flipped", filePath), "FFMPEG");
        } else {
            String filePath = videoDirPath + "/output" + (recordDataList.size() - 1) + ".mp4";
            String audio_fixFilePath = videoDirPath + "/output_fix" + (recordDataList.size() - 1) + ".mp4";
            if (new File(audio_fixFilePath).exists()) {
                new File(audio_fixFilePath).delete();
            }
            String command = "-i " + filePath + " -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 -r 25 " + audio_fixFilePath;
            QueueManager.getInstance("FFMPEG").execute(new FlipRunnable("CCOPY", command, mRecordData, "/output_fix", filePath), "FFMPEG");
        }
    }


    /**
     * Retime-only step for rates other than 1: reads the part's _flipped or _fix file and writes
     * /output_rate_changedN.mp4 with the same slow and fast filters as flipAndChangeRateVideo;
     * normal rate queues nothing.
     */
    private void changeVideoRate(RecordData mRecordData) {
        if (recordRate != 1) {
            String prefixFileName = null;
            boolean orientaionBoolean = mRecordData.orientation == 270 ? true : false;
            if (orientaionBoolean) {
                prefixFileName = "/output_flipped";
            } else {
                prefixFileName = "/output_fix";
            }


            String filePath = videoDirPath + prefixFileName + (recordDataList.size() - 1) + ".mp4";
            String outputFileName = videoDirPath + "/output_rate_changed" + (recordDataList.size() - 1) + ".mp4";

            String videoFPS = String.valueOf(50);

            String ffmpegCommand;
            String slowCommand;
            if (downloadedSoundFileName != null) {
                ffmpegCommand = "-i __input__ -r " + videoFPS + " -filter:v setpts=0.5*PTS -threads 5 -preset ultrafast -strict -2 __output__";
                slowCommand = "-i __input__ -filter:v setpts=2.0*PTS -threads 5 -preset ultrafast -strict -2 __output__";
                if (recordRate == 0) {
                    ffmpegCommand = slowCommand;
                }

            } else {
                ffmpegCommand = "-i __input__ -r " + videoFPS + " -filter_complex [0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a] -map [v] -map [a] -threads 5 -preset ultrafast -strict -2 __output__";
                slowCommand = "-i __input__ -filter_complex [0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a] -map [v] -map [a] -threads 5 -preset ultrafast -strict -2 __output__";
                if (recordRate == 0) {
                    ffmpegCommand = slowCommand;
                }
            }

            File fileOutput = new File(outputFileName);
            if (fileOutput.exists()) {
                fileOutput.delete();
            }

            // Placeholders are filled after the variant is chosen, so both variants share the
            // paths.
            ffmpegCommand = ffmpegCommand
                    .replace("__input__", "" + filePath)
                    .replace("__output__", outputFileName)
                    .trim();


            QueueManager.getInstance("FFMPEG").execute(new ChangeRateRunnable("CHANGE_RATE", ffmpegCommand, mRecordData, "/output_rate_changed", filePath), "FFMPEG");
        }
    }

    /**
     * With a sound chosen, queues a job that joins the part's _flipped or _fix video with the
     * sound, starting the sound at the point where this part begins, and writes
     * /output_sound_addedN.mp4.
     */
    private void addExternalSound(RecordData mRecordData) {
        if (downloadedSoundFileName != null) {
            String prefixFileName = null;
            boolean orientaionBoolean = mRecordData.orientation == 270 ? true : false;
            if (orientaionBoolean) {
                prefixFileName = "/output_flipped";
            } else {
                prefixFileName = "/output_fix";
            }

            String filePath = videoDirPath + prefixFileName + (recordDataList.size() - 1) + ".mp4";
            String outputFileName = videoDirPath + "/output_sound_added" + (recordDataList.size() - 1) + ".mp4";

            String ffmpegCommand = null;

            int recordRate = StopMotionActivityWithCameraSwitch.this.recordRate;
            // Offset of the sound for this part: the length of all earlier parts at their playback rate
            float time = 0.f;
            // E.g. two earlier fast parts of 4000 ms each count 2000 ms apiece, giving 4000 ms and
            // -ss 4.0; one earlier slow part of 3000 ms gives 6000 ms. The loop stops before the
            // last entry, the current part.
            for (int i = 0; i < recordDataList.size() - 1; i++) {
                float rate = 1.f;
                if (recordDataList.get(i).recordRate != 1) {
                    if (recordDataList.get(i).recordRate == 2) {
                        rate = 0.5f;
                    } else {
                        rate = 2.0f;
                    }
                }
                time = time + (recordDataList.get(i).durationInMilis * rate);
            }

            File fileOutput = new File(outputFileName);
            if (fileOutput.exists()) {
                fileOutput.delete();
            }

            // -ss before the second -i seeks only the sound input; video is copied unchanged, the
            // sound is encoded to MP3 and -shortest cuts the output to the shorter stream.
            ffmpegCommand = "-i __inputV__ -ss __timeOffSet__ -i __inputA__ -c:v copy -c:a libmp3lame -qscale:a 2 -shortest __output__";

            ffmpegCommand = ffmpegCommand
                    .replace("__inputV__", "" + filePath)
                    .replace("__inputA__", Utils.getInstance().createVideoFolder(this, sessionID) + "/" + downloadedSoundFileName)
                    .replace("__timeOffSet__", (time / 1000) + "")
                    .replace("__output__", outputFileName)
                    .trim();

            QueueManager.getInstance("FFMPEG").execute(new AddExternalSoundRunnable("ADD_EXTERNAL_SOUND", ffmpegCommand, mRecordData, "/output_sound_added", filePath), "FFMPEG");
        }
    }

    private boolean fromFilter = false;

    private ImageView mDeleteButton;
    private ImageView mMergeButton;
    /**
     * Removes the last part: resets the buttons, clears its progress segment, moves startPoint and
     * endPoint back, subtracts its ticks and milliseconds, cancels its last job, deletes its
     * current file and drops it from the list. With no parts it only resets the buttons.
     * stopRecording posts it to the UI thread for parts it rejects.
     */
    private synchronized void deleteVideo() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Delete Video");
        int recordIndex = recordDataList.size();
        if (recordIndex > 0) {
            // Deleting the only part hides merge and delete and brings back add-audio; otherwise
            // merge and delete stay visible.
            if (recordIndex == 1) {
                mCameraButton.setVisibility(View.VISIBLE);
                mMergeButton.setVisibility(View.INVISIBLE);
                mDeleteButton.setVisibility(View.INVISIBLE);
                mAddAudioButton.setVisibility(View.VISIBLE);
            } else {
                mMergeButton.setVisibility(View.VISIBLE);
                mDeleteButton.setVisibility(View.VISIBLE);
                mAddAudioButton.setVisibility(View.INVISIBLE);
            }
            mCaptureButton.setVisibility(View.VISIBLE);
            mCameraButton.setVisibility(View.VISIBLE);
            mHandsfreeButton.setVisibility(View.VISIBLE);
            lnlRecordRate.setVisibility(View.VISIBLE);
            // The sound row returns when a downloaded sound is in use, and the player is paused.
            if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                lnlSelectedSound.setVisibility(View.VISIBLE);
                soundMediaPlayer.pause();
            }
            recording = false;
            RecordData data = recordDataList.get(recordIndex - 1);
            // Clearing the segment and moving both points to its start makes the next part draw
            // over the same stretch.
            mProgress.updateSegments(data.start, data.end, 0);
            startPoint = data.start;
            endPoint = startPoint;
            recordTimeCount -= data.time + 1;
            recordTimeInMilis -= data.durationInMilis;

            // Cancels the part's job through the reference that the job stored when it started
            // running.
            QueueManager.getInstance("FFMPEG").cancel(recordDataList.get(recordIndex - 1).operation, "FFMPEG");

            // Only the part's current file is deleted; other files with its index are deleted or
            // overwritten when a new part takes the index.
            File file = new File(videoDirPath + data.videoFileName);
            file.delete();

            recordDataList.remove(recordIndex - 1);
        } else {
            mMergeButton.setVisibility(View.INVISIBLE);
            mDeleteButton.setVisibility(View.INVISIBLE);
            mAddAudioButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks the raw file of the last part and records its duration. A file without a video track
     * is uploaded and reported and false is returned, though its duration is still stored. An
     * unreadable file or missing duration, where parseLong on null throws a RuntimeException, is
     * reported and returns false.
     */
    private boolean checkIfVideoValid() {
        FileInputStream inputStream = null;
        MediaMetadataRetriever retriever = null;
        try {
            String filePath = videoDirPath + "/output" + (recordDataList.size() - 1) + ".mp4";
            inputStream = new FileInputStream(filePath);
            retriever = new MediaMetadataRetriever();

            retriever.setDataSource(inputStream.getFD());
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            boolean result = "yes".equals(hasVideo);
            if (!result) {
                uploadVideoFailedVideo(filePath, "CHECK_IF_VIDEO_VALID", "CHECK_IF_VIDEO_VALID_FAILED");
                SentryHelper.getInstance().report(this, SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_FAILED", null, "CHECK_IF_VIDEO_VALID", null);
            }

            long durationInMilis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            // The duration goes into the part and into the running total that startRecording seeks
            // the sound from.
            recordDataList.get(recordDataList.size() - 1).durationInMilis = durationInMilis;

            recordTimeInMilis = recordTimeInMilis + durationInMilis;

            Log.e("DURATION", "" + recordDataList.get(recordDataList.size() - 1).durationInMilis);
            // Nulled after release so the finally block does not release it again.
            retriever.release();
            retriever = null;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            SentryHelper.getInstance().report(StopMotionActivityWithCameraSwitch.this, SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_IO_EXCEPTION", e, "CHECK_IF_VIDEO_VALID", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            SentryHelper.getInstance().report(StopMotionActivityWithCameraSwitch.this, SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_RUNTIME_EXCEPTION", e, "CHECK_IF_VIDEO_VALID", null);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * Ends the current part; called from the UI thread or from the progress thread when the budget
     * runs out, so UI work is posted. While the progress thread runs it is interrupted and the
     * part is appended with its segment, ticks, file, orientation and rate. The recorder is then
     * released, and a long enough part is checked and queued for processing.
     */
    private synchronized void stopRecording() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Stop Recording");

        RecordData data = null;
        // A live, not yet interrupted thread marks a part in progress; a second call finds it
        // interrupted or finished and adds nothing.
        if (recordViewThread != null && recordViewThread.isAlive() && !recordViewThread.isInterrupted()) {
            recordViewThread.interrupt();
            data = new RecordData();
            data.start = startPoint;
            data.end = endPoint;
            data.time = recordTimeCount - recordTimeStart;
            data.videoFileName = videoFileName;
            data.orientation = orientation;
            data.recordRate = recordRate;
            recordDataList.add(data);


            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Start Time " + startPoint + " - " + endPoint);
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Record data time " + data.time);
            // The next segment starts PROGRESSBAR_GAP pixels after this one ends.
            startPoint = endPoint + PROGRESSBAR_GAP;

            // With 1505 ticks the limit is 15.05 ticks, about 150 ms. The deletion runs later on
            // the UI thread, and the same test below keeps the part from being processed in the
            // meantime.
            if (data.time < (MAX_DURATION / 100)) {
                runOnUiThread(new Runnable() {
                    @Override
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

        // The recorder is released, and the camera locked again, before the file is read below.
        releaseMediaRecorder();

        if (recording) {
            if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                soundMediaPlayer.pause();
            }

            recording = false;
            // Only parts of at least 10 ticks (about 100 ms) that were not dropped above are
            // checked and processed. recording is cleared first, so a repeated call does nothing here.
            if (data != null && data.time >= 10 && data.time >= (MAX_DURATION / 100)) {
                if (checkIfVideoValid()) {
                    processVideo(data);

                    // Controls return after a kept part; hands-free only while ticks remain in the
                    // budget.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMergeButton.setVisibility(View.VISIBLE);
                            mDeleteButton.setVisibility(View.VISIBLE);
                            mCameraButton.setVisibility(View.VISIBLE);
                            lnlRecordRate.setVisibility(View.VISIBLE);
                            if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                                lnlSelectedSound.setVisibility(View.VISIBLE);
                            }
                            if (MAX_DURATION > recordTimeCount) {
                                mHandsfreeButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // A part that fails the check is deleted again with a warning.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteVideo();
                            if (toast != null) {
                                toast.cancel();
                                toast = null;
                            }
                            toast = Toast.makeText(myContext, getString(R.string.video_record_last_part_failure), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }

            }
        }
        // Runs on every call, even with nothing recorded, to re-enable the buttons mLongPressed
        // disabled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mDeleteButton.setEnabled(true);
                mMergeButton.setEnabled(true);
                mCaptureButton.setBackgroundResource(R.drawable.bg_record_passive_icon);
            }
        });
    }

    /**
     * Counts queued part processing; synchronized together with decreaseTrimCount.
     */
    private synchronized void increaseTrimCount() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Increase trim count " + numOfTrimTask);
        numOfTrimTask++;
    }

    /**
     * When the last pending part is done after merge was tapped, starts the merge.
     */
    private synchronized void decreaseTrimCount() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Decrease trim count " + numOfTrimTask);
        numOfTrimTask--;

        if (isVideoEnded() && numOfTrimTask == 0) {
            mergeVideo();
        }
    }

    private synchronized int getTrimCount() {
        return numOfTrimTask;
    }

    private synchronized boolean isVideoEnded() {
        return isVideoEnded;
    }

    private synchronized void setVideoEnded(boolean isVideoEnded) {
        this.isVideoEnded = isVideoEnded;
    }

    /**
     * Builds the final video once per resume, guarded by isMergeInProgress. Several parts are
     * concatenated with the server's merge command into output.mp4 and then compressed to
     * compressed.mp4; a single part is copied to output.mp4 instead and compressed the same way.
     * Both paths open the preview activity, the multi-part one before queuing and the single-part
     * one after.
     */
    private synchronized void mergeVideo() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Video");
        if (!isMergeInProgress) {
            isMergeInProgress = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMergeButton.setEnabled(false);
                }
            });
            // Stored in the shared singleton as the name of the finished file in the session
            // folder.
            Scorp.getInstance().filePostPath = "/compressed.mp4";
            String outputFile = videoDirPath + "/output.mp4";
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Video " + outputFile);
            File outputFileFile = new File(outputFile);
            if (outputFileFile.exists()) {
                outputFileFile.delete();
            }

            if (recordDataList.size() > 1) {
                openVideoProcessActivity();
                // The concat list holds one line per part in order, file '<folder><name>', using
                // each part's current file name.
                String videoList = videoDirPath + "/videos.txt";
                File videoListFile = new File(videoList);
                if (videoListFile.exists()) {
                    videoListFile.delete();
                }
                try {
                    FileOutputStream stream = new FileOutputStream(videoListFile);
                    for (int i = 0; i < recordDataList.size(); i++) {
                        RecordData data = recordDataList.get(i);
                        stream.write(("file '" + videoDirPath + data.videoFileName + "'\n").getBytes());
                    }
                    stream.close();
                } catch (FileNotFoundException e) {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "File not found ex " + e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "File IOException " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                String inputFile = videoDirPath + "/videos.txt";

                // The template's "ffmpeg" text is removed because execute() takes only the
                // arguments; the placeholders get the list file, orientation 0 and the output
                // file.
                ffmpegCommand = Scorp.getInstance().getClientVariables(this).merge_command_error_count_zero;
                ffmpegCommand = ffmpegCommand.replace("ffmpeg", "");
                ffmpegCommand = ffmpegCommand.replace("__videoInputListFile__", inputFile);
                ffmpegCommand = ffmpegCommand.replace("__orientation__", "0");
                ffmpegCommand = ffmpegCommand.replace("__videoOutputFile__", "" + outputFile);
                ffmpegCommand = ffmpegCommand.trim();
                ffmpegCommand.split(" ");
                Log.d("MERGE_FFMPEG", ffmpegCommand);
                mergeRunnable = new MergeRunnable("MERGE", ffmpegCommand);
                QueueManager.getInstance("FFMPEG").execute(mergeRunnable, "FFMPEG");

                // Queued after the merge on the same queue, reading output.mp4 and writing
                // compressed.mp4.
                String compressCommand = Scorp.getInstance().getClientVariables(this).compress_command;
                String finalFile = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionID) + "/compressed.mp4";
                File compressedVideo = new File(finalFile);

                if (compressedVideo.exists()) {
                    compressedVideo.delete();
                }

                String ffmpegCommand = (compressCommand)
                        .replace("__input__", outputFile + "")
                        .replace("__output__", finalFile + "")
                        .trim();

                Log.d("COMPRESS", "COMMAND :" + ffmpegCommand);
                compressRunnable = new CompressRunnable("COMPRESS", ffmpegCommand);
                QueueManager.getInstance("FFMPEG").execute(compressRunnable, "FFMPEG");

            } else if (recordDataList.size() == 1) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "One file no merge necessary");
                // The HUD stays until CopyRunnable dismisses it.
                DialogManager.getInstance().showHud(this);

                // The copy takes the part's current file name, the output of its last queued job.
                copyRunnable = new CopyRunnable("COPY", recordDataList.get(0), outputFile);
                QueueManager.getInstance("FFMPEG").execute(copyRunnable, "FFMPEG");


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On this path the merge button is enabled again, unlike with several
                        // parts.
                        mMergeButton.setEnabled(true);
                    }
                });
                String compressCommand = Scorp.getInstance().getClientVariables(this).compress_command;
                String finalFile = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionID) + "/compressed.mp4";
                File compressedVideo = new File(finalFile);

                if (compressedVideo.exists()) {
                    compressedVideo.delete();
                }


                String ffmpegCommand = (compressCommand)
                        .replace("__input__", outputFile + "")
                        .replace("__output__", finalFile + "")
                        .trim();

                Log.d("COMPRESS", "COMMAND :" + ffmpegCommand);
                compressRunnableSingle = new CompressRunnable("COMPRESS", ffmpegCommand);
                QueueManager.getInstance("FFMPEG").execute(compressRunnableSingle, "FFMPEG");


                openVideoProcessActivity();

            }
        }

    }
    /**
     * Opens the preview with one RecordingModel per part: the raw /outputN.mp4 path with N from
     * indexOf (which uses RecordData.equals), the metadata duration, orientation 0 for back-camera
     * (90) parts and 1 otherwise, and the part's rate, plus the topic, preview size, sound and
     * session details.
     */
    private void openVideoProcessActivity() {
        Scorp.getInstance().filterToBeAppliedToPost = 0;
        ArrayList<RecordingModel> recordingList = new ArrayList<RecordingModel>();

        for (final RecordData data : recordDataList) {
            RecordingModel recordingModel = new RecordingModel();
            recordingModel.filePath = Utils.getInstance().createVideoFolder(this, sessionID) + "/output" + recordDataList.indexOf(data) + ".mp4";

            recordingModel.duration = (int) (data.durationInMilis);
            recordingModel.orientation = data.orientation == 90 ? 0 : 1;
            recordingModel.recordRate = data.recordRate;
            recordingList.add(recordingModel);
        }
        Intent in = new Intent(StopMotionActivityWithCameraSwitch.this, VideoPreviewActivityWithCameraSwitch.class);
        in.putExtra("record_list", recordingList);
        in.putExtra("selected_headline", selectedTopic);
        in.putExtra("previewWidth", previewWidth);
        in.putExtra("previewHeight", previewHeight);
        in.putExtra("rotation", orientation);
        in.putExtra("session_id", sessionID);
        in.putExtra("fromCreatePostFilter", fromFilter);
        in.putExtra("currentlySelectedExternalSound", currentlySelectedExternalSound);
        in.putExtra("recordRate", recordRate);
        in.putExtra("topicExists", topicExists);
        in.putExtra("askTopicCategories", askTopicCategories);
        in.putExtra("audioSampleRate", audioSampleRate);
        StopMotionActivityWithCameraSwitch.this.startActivity(in);
    }

    /**
     * Back first cancels hands-free. On the camera screen it leaves the activity when launched
     * with extras, unless the only extra is _fbSourceApplicationHasBeenSet; otherwise it returns
     * to the topic picker, asking first when parts would be deleted. On the picker it leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (handsFreeCountDownTimer != null) {
            stopHandsFreeMode();
        } else {
            if (headlineView.getVisibility() == View.GONE) {
                // E.g. a launch carrying topic_json leaves directly, while a launch without extras
                // returns to the picker.
                if (getIntent().getExtras() != null && (getIntent().getExtras().keySet().size() != 1 || !getIntent().getExtras().containsKey("_fbSourceApplicationHasBeenSet"))) {
                    super.onBackPressed();
                } else if (recordDataList.size() > 0) {
                    DialogManager.getInstance().showTwoButtonDialog(getString(R.string.snap_video_are_you_sure_exit), R.string.ok, R.string.cancel, this, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                            // Confirming goes back to the picker, which deletes every part.
                            showSelectHeadline(null);
                            AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECTION_SCREEN, null);
                            AnalyticsHelper.getInstance().logToDestination(StopMotionActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_CAMERA_BACK, null);
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        }
                    });
                } else {
                    showSelectHeadline(null);
                    AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_TOPIC_SELECTION_SCREEN, null);
                    AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_CAMERA_BACK, null);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets up a new MediaRecorder for the next part in the order Android requires: stop the
     * preview and unlock the camera, attach it, set sources, then format and encoders or a
     * profile, the output file, and prepare. Any failure releases the recorder, which also locks
     * the camera again, and returns false.
     */
    private boolean prepareMediaRecorder() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Prepare media recorder");
        mediaRecorder = new MediaRecorder();

        // Without a camera there is nothing to record, so the new recorder is released at once.
        if (mCamera == null) {
            releaseMediaRecorder();
            return false;
        }

        // The preview must stop and the camera be unlocked before MediaRecorder can use it.
        mCamera.stopPreview();

        mCamera.unlock();


        mediaRecorder.setCamera(mCamera);


        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);


        Configuration config = getResources().getConfiguration();
        // In landscape no hint is set and orientation keeps its previous value.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_BACK) {
                orientation = 90;
            } else {
                orientation = 270;
            }
            mediaRecorder.setOrientationHint(orientation);
        }


        // No sound player: camera audio with the full profile, and its sample rate is stored. With
        // a downloaded sound no audio source is set, so the part is video only and the sound is
        // added later.
        if (soundMediaPlayer == null) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            audioSampleRate = mCameraProfile.audioSampleRate;
            mediaRecorder.setProfile(mCameraProfile);

        } else {
            if (downloadedSoundFileName != null) {
                mediaRecorder.setOutputFormat(mCameraProfile.fileFormat);
                mediaRecorder.setVideoEncoder(mCameraProfile.videoCodec);
                mediaRecorder.setVideoEncodingBitRate(mCameraProfile.videoBitRate);
                mediaRecorder.setVideoFrameRate(mCameraProfile.videoFrameRate);
                mediaRecorder.setVideoSize(mCameraProfile.videoFrameWidth, mCameraProfile.videoFrameHeight);
            }
        }

        // The index is the current part count, so with two parts kept the file is /output2.mp4,
        // matching the index the part will get in recordDataList.
        videoFileName = "/output" + recordDataList.size() + ".mp4";
        videoFilePath = videoDirPath + videoFileName;
        mediaRecorder.setOutputFile(videoFilePath);
        try {
            mediaRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Illegal exception " + e.getLocalizedMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException ee) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "IOException prepare " + ee.getLocalizedMessage());
            releaseMediaRecorder();
            return false;
        } catch (RuntimeException ee) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "RuntimeException prepare " + ee.getLocalizedMessage());
            releaseMediaRecorder();
            return false;
        }
    }

    /**
     * Resets and frees the recorder, then locks the camera back to this app so preview and
     * reconfiguration work again; does nothing without a recorder.
     */
    private void releaseMediaRecorder() {

        if (mediaRecorder != null) {

            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Release media recorder");

            mediaRecorder.reset();

            mediaRecorder.release();


            mediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }

    /**
     * Focuses on a tapped point: with metering areas supported, a FOCUS_AREA_SIZE square of weight
     * 800 becomes the focus area before autofocus; otherwise autofocus runs without setting an
     * area.
     */
    private void focusOnTouch(MotionEvent event) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumMeteringAreas() > 0) {
                Rect rect = calculateFocusArea(event.getX(), event.getY());
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(rect, 800));
                parameters.setFocusAreas(meteringAreas);
                mCamera.setParameters(parameters);
                mCamera.autoFocus(mAutoFocusTakePictureCallback);
            } else {
                mCamera.autoFocus(mAutoFocusTakePictureCallback);
            }
        }
    }

    /**
     * A sound picked in the sound screen is downloaded through setExternalSound; an OK result for
     * any other request closes this activity. Any other result clears goneToSoundCategory so
     * onResume dismisses the HUD again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SOUND_CATEGORY_ACTIVITY_REQUEST_CODE) {
                setExternalSound((SoundCategoryDetail) data.getExtras().getParcelable("soundCategoryDetail"));
            } else {
                finish();
            }
        } else {
            goneToSoundCategory = false;
        }
    }

    // Maps a touch point to the camera's -1000..1000 focus coordinate space
    private Rect calculateFocusArea(float x, float y) {
        // E.g. a tap at three quarters of the width maps to 0.75 * 2000 - 1000 = 500; clamp gives
        // 500 - 250 = 250, so the square spans 250..750.
        int left = clamp(Float.valueOf((x / mPreview.getWidth()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / mPreview.getHeight()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Returns the near edge of a square centred on the point when it fits in -1000..1000;
     * otherwise half the size inside the limit on that side, e.g. 750 for a positive value or -750
     * for a negative one.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize / 2;
            } else {
                result = -1000 + focusAreaSize / 2;
            }
        } else {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }

    /**
     * Starts a part: prepares and starts the recorder, hides the controls, sets the budget, then
     * starts the progress thread and the sound. Returns false when the recorder cannot be prepared
     * or started, or when the budget is already used up.
     */
    private synchronized boolean startRecording() {

        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Start Recording");

        if (!isRecordEventStored) {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Record_Started", null);
            isRecordEventStored = true;
        }

        if (prepareMediaRecorder()) {

            try {
                mediaRecorder.start();
            } catch (Exception ex) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Illegal State Exception " + ex.getLocalizedMessage());
                releaseMediaRecorder();
                return false;
            }
            mHandsfreeButton.setVisibility(View.GONE);
            mCameraButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mMergeButton.setVisibility(View.GONE);
            mAddAudioButton.setVisibility(View.GONE);
            lnlRecordRate.setVisibility(View.GONE);
            lnlSelectedSound.setVisibility(View.GONE);
            mCaptureButton.setBackgroundResource(R.drawable.bg_record_icon);

            // With a sound the budget follows the sound's length at the current rate, the same
            // values the rate buttons set.
            if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                switch (recordRate) {
                    case 0:
                        MAX_DURATION = EXTERNAL_SOUND_DURATION / 2;
                        break;
                    case 1:
                        MAX_DURATION = EXTERNAL_SOUND_DURATION;
                        break;
                    case 2:
                        MAX_DURATION = EXTERNAL_SOUND_DURATION / 0.5f;
                        break;
                }
            }
            // A used-up budget hides the capture and hands-free buttons and returns false.
            if (MAX_DURATION <= recordTimeCount) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Cannot record time is exceeded " + recordTimeCount);
                mCaptureButton.setVisibility(View.INVISIBLE);
                mHandsfreeButton.setVisibility(View.GONE);
                return false;
            }

            recordTimeStart = recordTimeCount;
            progressBarWidth = mProgress.getProgressBarWidth();
            // E.g. a 1000 px bar and 1505 ticks give about 0.66 px per tick, so the bar fills when
            // the budget does.
            progressBarStep = ((float) progressBarWidth / MAX_DURATION);

            // The start is captured so progress updates keep drawing from this part's start after
            // stopRecording moves startPoint.
            final float start = startPoint;

            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Progress " + progressBarStep + " " + progressBarWidth);

            recordViewThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each pass posts one progress step, sleeps about 10 ms and counts a tick.
                    // SystemClock.sleep does not throw on interrupt and keeps the flag set, so the
                    // interrupt from stopRecording ends the loop at the next test.
                    while (!Thread.currentThread().isInterrupted()) {
                        // At the limit the thread stops the recording itself; stopRecording
                        // interrupts this same thread, and continue goes back to the loop test,
                        // which then exits.
                        if (MAX_DURATION <= recordTimeCount) {
                            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Bigger than max duration");
                            if (recording) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCaptureButton.setVisibility(View.INVISIBLE);
                                        mHandsfreeButton.setVisibility(View.GONE);
                                    }
                                });
                                stopRecording();
                            }
                            continue;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.updateSegments(start, endPoint, 1);
                                Log.d("SETPROGRESS", "startPoint " + start);
                                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Progress " + startPoint + " " + endPoint);
                                // endPoint grows on the UI thread by one step per posted update.
                                endPoint += progressBarStep;
                            }
                        });
                        SystemClock.sleep(10);
                        recordTimeCount++;
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Record Time count " + recordTimeCount);
                    }
                }
            });
            recordViewThread.start();

            recording = true;

            // The sound resumes where the kept parts end: the ms total times 2.0 for slow or 0.5
            // for fast; e.g. 3000 ms recorded slow seeks to 6000 ms, matching the offset
            // addExternalSound uses.
            if (downloadedSoundFileName != null && soundMediaPlayer != null) {
                double musicSpeedMultiplier = 1;
                switch (recordRate) {
                    case 1:
                        musicSpeedMultiplier = 1.0;
                        break;
                    case 2:
                        musicSpeedMultiplier = 0.5;
                        break;
                    default:
                        musicSpeedMultiplier = 2.0;
                        break;
                }
                soundMediaPlayer.seekTo((long) (recordTimeInMilis * musicSpeedMultiplier));
                soundMediaPlayer.start();
            }

            return true;
        } else {
            // When the recorder cannot be prepared the sound is paused.
            if (soundMediaPlayer != null && downloadedSoundFileName != null) {
                soundMediaPlayer.pause();
            }
            return false;
        }


    }

    /**
     * Mutes or restores the system and notification streams. Muting saves their volumes, sets them
     * to 0 and mutes the system stream (ADJUST_MUTE from API 23, setStreamMute before). Restoring
     * unmutes and writes the saved volumes back; if nothing was saved, streamVolumes is null and
     * the exception is caught after the unmute.
     */
    private void setMuteAll(boolean mute) {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final int[] allStreams = new int[]{AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION};
            if (mute) {
                streamVolumes = new int[allStreams.length];
                for (int i = 0; i < allStreams.length; i++) {
                    int stream = allStreams[i];
                    streamVolumes[i] = audioManager.getStreamVolume(stream);
                    audioManager.setStreamVolume(stream, 0, 0);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AudioManager vManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    vManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                } else
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);


            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AudioManager vManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    vManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                } else
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);

                for (int i = 0; i < allStreams.length; i++) {
                    int stream = allStreams[i];
                    audioManager.setStreamVolume(stream, streamVolumes[i], 0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Volumes saved by setMuteAll(true), in the order system, notification.
     */
    private int[] streamVolumes;

    /**
     * Called by the TextureView, or from onResume when the texture already exists: sets up the
     * camera and starts its preview. A thrown exception shows an error dialog whose button closes
     * the activity.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Surface Texture Available");
        try {
            initializeCamera();
            if (mCamera != null) {
                mCamera.startPreview();
            }
        } catch (Exception ex) {
            DialogManager.getInstance().showCallbackDialog(R.string.error_warning, this, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture; with no camera open the call
     * throws a RuntimeException, which is ignored.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            mCamera.setPreviewCallback(null);
        } catch (RuntimeException ex) {
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    public static final float RECORD_RATE_FAST = 2.0f;
    public static final float RECORD_RATE_NORMAL = 1.0f;
    public static final float RECORD_RATE_SLOW = 0.5f;

    private TextView cameraRateNormalTextView;
    private TextView cameraRateSlowTextView;
    private TextView cameraRateFastTextView;
    /**
     * Set while the sound picker is open or a passed-in sound downloads, so onResume leaves the
     * HUD up; cleared when the download ends or the picker returns without a result.
     */
    private boolean goneToSoundCategory = false;
    private LinearLayout lnlRecordRate;
    private LinearLayout lnlSelectedSound;
    private ImageView imgCamera;
    private ImageView imgAddAudioButton;
    private ViewGroup mAddAudioButton;
    /**
     * Rate code: 0 slow, 1 normal, 2 fast.
     */
    private int recordRate = 1;
    private TextView txtSelectedSound;
    /**
     * Player for the chosen sound, created when its download completes; prepareMediaRecorder
     * records no microphone while it exists.
     */
    private com.devbrackets.android.exomedia.core.audio.ExoAudioPlayer soundMediaPlayer = null;
    /**
     * Set only once the player is prepared; most sound code checks it together with
     * soundMediaPlayer.
     */
    private String downloadedSoundFileName = null;
    private SoundCategoryDetail currentlySelectedExternalSound;
    /**
     * Sound length in ticks, ceil((duration + 5) / 10); e.g. 15000 gives 1501.
     */
    private float EXTERNAL_SOUND_DURATION = 0;
    private ImageView imgSoundAd;
    private boolean shouldShowSoundAd = false;
    private boolean topicExists = true;
    private boolean askTopicCategories;

    /**
     * Downloads the chosen sound to downloadedExternalSound.mp3 in the session folder behind a
     * HUD. On completion it creates the player at the speed for the current rate and prepares it;
     * only once prepared does the sound count as selected, with its name, tick budget and label
     * set. On failure the HUD is dismissed and an error shown.
     */
    private void setExternalSound(final SoundCategoryDetail soundCategoryDetail) {
        final Uri downloadUri = Uri.parse(soundCategoryDetail.file);

        final Uri destinationUri = Uri.parse(Utils.getInstance().createVideoFolder(this, sessionID) + "/downloadedExternalSound.mp3");


        DownloadRequest downloadRequest = new DownloadRequest(downloadUri).addCustomHeader("Auth-Token", "YourTokenApiKey")
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        goneToSoundCategory = false;
                        DialogManager.getInstance().dismissHud();

                        soundMediaPlayer = new com.devbrackets.android.exomedia.core.audio.ExoAudioPlayer(StopMotionActivityWithCameraSwitch.this);
                        soundMediaPlayer.setListenerMux(new com.devbrackets.android.exomedia.core.ListenerMux(new com.devbrackets.android.exomedia.core.ListenerMux.Notifier() {
                            @Override
                            public void onPrepared() {
                                super.onPrepared();
                                setMuteAll(false);
                                if (soundMediaPlayer != null) {
                                    soundMediaPlayer.setVolume(1f, 1f);

                                    // From here the recorder, processing and seek code treat a
                                    // sound as chosen.
                                    downloadedSoundFileName = "downloadedExternalSound.mp3";
                                    currentlySelectedExternalSound = soundCategoryDetail;
                                    EXTERNAL_SOUND_DURATION = (float) Math.ceil((soundCategoryDetail.duration + 5) / 10f);
                                    imgAddAudioButton.setImageResource(R.drawable.btn_editaudio);
                                    lnlSelectedSound.setVisibility(View.VISIBLE);
                                    String fileName = (soundCategoryDetail.description != null && !soundCategoryDetail.description.isEmpty()) ? (" - " + soundCategoryDetail.description) : "";
                                    txtSelectedSound.setText(soundCategoryDetail.name + fileName);
                                    txtSelectedSound.setSelected(true);

                                }
                            }

                            @Override
                            public void onSeekComplete() {
                                super.onSeekComplete();
                            }

                            @Override
                            public boolean shouldNotifyCompletion(long endTimeMs) {
                                return false;
                            }

                            @Override
                            public void onMediaPlaybackEnded() {

                            }

                            @Override
                            public void onExoPlayerError(com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer errorType, Exception e) {
                                DialogManager.getInstance().dismissHud();
                                try {
                                    DialogManager.getInstance().showTextCallbackDialog(getString(R.string.sound_load_failed), StopMotionActivityWithCameraSwitch.this, null);
                                }catch (Exception ex){

                                }
                            }
                        }));
                        // The value given to setPlaybackSpeed() follows the rate code: 2f for slow, 1f for normal
                        // and 0.5f for fast, the same mapping the rate buttons use.
                        switch (recordRate) {
                            // Rate 0 plays the sound at 2x, rate 2 at 0.5x.
                            case 0:
                                soundMediaPlayer.setPlaybackSpeed(2f);
                                break;
                            case 1:
                                soundMediaPlayer.setPlaybackSpeed(1f);
                                break;
                            case 2:
                                soundMediaPlayer.setPlaybackSpeed(0.5f);
                                break;
                        }
                        soundMediaPlayer.setDataSource(destinationUri);
                        soundMediaPlayer.prepareAsync();

                        Toast.makeText(StopMotionActivityWithCameraSwitch.this, R.string.sound_ready, Toast.LENGTH_LONG).show();

                        // The sample rate comes from track 0 of the downloaded file, 44100 if that
                        // fails, and goes to the preview activity.
                        MediaExtractor mimeExtractor = new MediaExtractor();
                        try {
                            mimeExtractor.setDataSource(destinationUri.getPath());
                            final MediaFormat format = mimeExtractor.getTrackFormat(0);
                            audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        } catch (IOException e) {
                            audioSampleRate = 44100;
                            e.printStackTrace();
                        } finally {
                            mimeExtractor.release();
                        }
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                        Log.e("Sound Download", errorMessage);
                        goneToSoundCategory = false;
                        DialogManager.getInstance().dismissHud();
                        try {
                            DialogManager.getInstance().showTextCallbackDialog(getString(R.string.sound_load_failed), StopMotionActivityWithCameraSwitch.this, null);
                        }catch (Exception ex){

                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                    }
                });

        // The request is added and runs in the background; its listener reports back as above.
        ThinDownloadManager downloadManager = new ThinDownloadManager();
        downloadManager.add(downloadRequest);
        Toast.makeText(this, R.string.sound_is_loading, Toast.LENGTH_LONG).show();
        DialogManager.getInstance().showHud(this);
    }

    /**
     * Makes a half-tempo copy of the sound (atempo=0.5, video dropped) in the session folder
     * behind a HUD, then runs getFastVersionOfExternalSound on success. If FFmpeg is already busy
     * nothing runs.
     */
    private void getSlowVersionOfExternalSound() {
        DialogManager.getInstance().showHud(this);
        String inputFile = Utils.getInstance().createVideoFolder(this, sessionID) + "/downloadedExternalSound.mp3";
        String outputFile = Utils.getInstance().createVideoFolder(this, sessionID) + "/downloadedExternalSoundSlowed.mp3";
        File file = new File(outputFile);
        if (file.exists()) {
            file.delete();
        }
        String[] command = {"-i", inputFile, "-filter:a", "atempo=0.5", "-vn", outputFile};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    Log.e("RATE FAIL SLOW", message);
                }

                @Override
                public void onSuccess(String message) {
                    getFastVersionOfExternalSound();
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onStart() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * Makes a double-tempo copy (atempo=2.0), then shows a toast and dismisses the HUD opened by
     * the slow step.
     */
    private void getFastVersionOfExternalSound() {
        String inputFile = Utils.getInstance().createVideoFolder(this, sessionID) + "/downloadedExternalSound.mp3";
        String outputFile = Utils.getInstance().createVideoFolder(this, sessionID) + "/downloadedExternalSoundFasted.mp3";
        File file = new File(outputFile);
        if (file.exists()) {
            file.delete();
        }
        String[] command = {"-i", inputFile, "-filter:a", "atempo=2.0", "-vn", outputFile};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    Log.e("RATE FAIL SLOW", message);
                }

                @Override
                public void onSuccess(String message) {
                    Toast.makeText(StopMotionActivityWithCameraSwitch.this, "RATE CHANGE OP COMPLETE", Toast.LENGTH_LONG).show();
                    DialogManager.getInstance().dismissHud();
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onStart() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * Uploads a failed recording as a multipart POST with the file under video, the tag prefixed
     * with FFMPEG_ASYNCRUNNABLE_ and the message as error_log. No error listener is given, and the
     * queue is created on first use and reused.
     */
    private void uploadVideoFailedVideo(String filePath, final String ffmpegTag, final String ffmpegMessage) {
        com.android.volley.request.SimpleMultiPartRequest request = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + "/v1/video/fail/upload/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse", "onResponse");
            }
        }, null);
        request.addFile("video", filePath);
        request.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));
        request.addStringParam("tag", "FFMPEG_ASYNCRUNNABLE_" + ffmpegTag);
        request.addStringParam("error_log", ffmpegMessage);
        request.setFixedStreamingMode(true);
        if (failedUploadRequestQueue == null) {
            failedUploadRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        }
        failedUploadRequestQueue.add(request);
        Log.d("uploadVideoFailedVideo", "started");
    }
}
