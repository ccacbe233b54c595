/*
 * Shows the recorded clips for review before posting, and lets the user pick a color filter, an
 * audio pitch, a description with @-mentions and a topic category, then save the video or go on to
 * the share screen. The clips in recorData play in turn through one SimpleExoPlayer: when a
 * playing clip ends, the next one is prepared, wrapping back to the first. When an external sound
 * is chosen, a separate ExoAudioPlayer is seeked to the speed-adjusted total length of the earlier
 * clips. Saving starts SavePostService and queues an FFmpeg compress job on the shared "FFMPEG"
 * QueueManager queue, and continuing with a non-default pitch queues a pitch job on the same
 * queue. Save progress and cancellation travel by local broadcasts, and the chosen filter id and
 * pitched file path are kept on the shared Scorp instance.
 */
package com.lordavex.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daasuu.epf.EPlayerView;
import com.daasuu.epf.filter.GlFilter;
import com.devbrackets.android.exomedia.core.ListenerMux;
import com.devbrackets.android.exomedia.core.audio.ExoAudioPlayer;
import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.robertlevonyan.views.customfloatingactionbutton.FloatingActionButton;
import com.robertlevonyan.views.customfloatingactionbutton.FloatingLayout;
import com.lordavex.R;
import com.lordavex.RecordingModel;
import com.lordavex.adapters.SuggestedUserAdapter;
import com.lordavex.activities.BaseActivityWithProgress;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.MentionPost;
import com.lordavex.network.requestmodels.SendPostRequest;
import com.lordavex.network.responsemodels.SearchUserResponse;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.network.responsemodels.TopicCategory;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.services.SavePostService;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.ColorFilterHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.AsyncRunnable;
import com.lordavex.utils.queue.FrameManager;
import com.lordavex.utils.queue.QueueManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Also the Player.EventListener for simpleExoPlayer, registered in initExoPlayer, and the callback
 * target for ScorpApi user searches started from sendSearch.
 */
public class VideoPreviewActivityWithCameraSwitch extends BaseActivityWithProgress implements Player.EventListener,
        ScorpApi.UserSearchListener {
    /**
     * Request code for TopicCategorySelectionActivity; onActivityResult only acts on a result
     * carrying this code.
     */
    private static final int TOPIC_CATEGORY_SELECTION_REQUEST = 11533;
    /**
     * Recorded clips taken from the "record_list" extra. Their order is the playback order, and
     * index 0 is the clip every (re)start begins with.
     */
    public ArrayList<RecordingModel> recorData;
    private ImageView videoRecorderBtnContinue;
    private ImageView videoRecorderBtnRetake;
    private RelativeLayout rltContainer;
    /**
     * Mentions inserted into the description, in insertion order. They are rebuilt into spans by
     * updateSpans and sent as MentionPost entries by goSharePage.
     */
    private ArrayList<Mention> mentions;
    /**
     * Set in onPause and cleared in onResume after the player is rebuilt. While it is true, a
     * STATE_READY callback does not start playback.
     */
    private boolean fromPause;
    /**
     * Latest pitch job queued by processExternalAudioPitch. It is cancelled on the FFMPEG queue
     * whenever the pitch changes or the user leaves.
     */
    private ChangeAudioPitchRunnable changeAudioPitchRunnable;
    /**
     * One entry of the filter strip. The id is passed to ColorFilterHelper.createFilter and stored
     * as the post's filter, and isSelected drives the highlight in the adapter.
     */
    private static class ColorFilter {
        public String name;
        public int id;
        public int image;
        public boolean isSelected;

        public ColorFilter(String name, int id, int image, boolean isSelected) {
            this.name = name;
            this.id = id;
            this.image = image;
            this.isSelected = isSelected;
        }
    }

    class Mention {
        int length;
        int startIndex;
        SuggestedUser user;
        StyleSpan span;
    }

    private static final int SEARCH_REQUIRED_LEN = 2;
    private int rotation;
    /**
     * Position in recorData of the clip now loaded. It wraps to 0 after the last clip and also
     * sets how much earlier audio getTotalPlaybackTimeUntilNow skips.
     */
    private int currentVideoIndex;
    private String sessionID;
    private int heightDifference;
    private ListView lstSearch;
    /**
     * Debounce for user search: each keystroke removes the pending searchRunnable and posts a new
     * one.
     */
    private Handler searchRequestHandler;
    private Runnable searchRunnable;
    boolean visible;

    /**
     * Registered on the first save tap only, because the button's alpha blocks later taps. It is
     * unregistered in onDestroy.
     */
    private BroadcastReceiver saveProgressReceiver;
    /**
     * Player for the downloaded external sound. It stays null when no
     * "currentlySelectedExternalSound" extra was passed, and several branches use that null to
     * choose video-only handling.
     */
    private ExoAudioPlayer soundMediaPlayer;
    private View lytBottom;
    private SwitchCompat switchAnonymus;
    /**
     * Ids picked in TopicCategorySelectionActivity. Tapping the chosen category label replaces
     * this with an empty list, and goSharePage sends it only when it is non-empty.
     */
    private ArrayList<Integer> selectedTopicCategoryIds = new ArrayList<>();
    private TextView txHeadline;
    private RelativeLayout lytDescription;
    private EditText etDescription;
    private ImageView btnClose;
    private EditText etDescriptionText;
    private RelativeLayout rootView;
    private View btnOk;
    private EPlayerView ePlayerView;
    /**
     * onCreate always overwrites this initial value with the "audioSampleRate" extra, which reads
     * as 0 when the extra is missing. It fills the sample-rate slot of the pitch command and is
     * passed to SavePostService.
     */
    private int audioSampleRate = 44100;
    /**
     * Speed code for the recording: 0 plays at 0.5x, 2 at 2x, and anything else at 1x (see
     * audioPitchChanged). It defaults to 1 when the extra is missing.
     */
    private int recordRate = 1;
    private TextView txDescCharCount, txDescriptionCharCount;
    private CompressRunnable compressedRunnableSingle;
    private CompressRunnable compressedRunnable;
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Set when the save broadcast reports state 4, and saved across recreation so the save button
     * comes back dimmed.
     */
    private boolean isVideoSaved = false;
    private int defaultheight;
    private Button btnTopicCategory;
    private TextView txtSelectedCategory;
    private FrameLayout frmSelectedCategory;
    private LinearLayout lnlTopicCategory;
    private boolean topicExists = true;
    private boolean askTopicCategories = false;
    /**
     * 0 is normal pitch, 1 is high (pitch 1.6) and 2 is low (pitch 0.625). The pitch buttons set
     * it, and playback, the continue button, the collapsed menu icon and the save service all read
     * it.
     */
    private int audioPitchOption = 0;
    private int currentOrientation;
    private LinearLayout btnSave;
    private FloatingLayout floatingLayout;
    private FloatingActionButton btnColorFilter;
    private RecyclerView rvColorFilters;
    private ColorFilterRecyclerViewAdapter colorFilterAdapter;
    private RelativeLayout lnlColorFilters;

    /**
     * Binds the views and creates the first SimpleExoPlayer. It must run before initViews, which
     * configures that player and ePlayerView.
     */
    private void findViews() {
        rootView = findViewById(R.id.rootView);
        rltContainer = findViewById(R.id.rlt_container);
        videoRecorderBtnRetake = findViewById(R.id.video_recorder_btn_retake);
        txHeadline = findViewById(R.id.txHeadline);
        videoRecorderBtnContinue = findViewById(R.id.video_recorder_btn_continue);
        etDescription = findViewById(R.id.etDescription);
        switchAnonymus = findViewById(R.id.switch_anonymus);
        etDescriptionText = findViewById(R.id.etDescriptionText);
        lytDescription = findViewById(R.id.lytDescription);
        btnClose = findViewById(R.id.btnClose);
        btnTopicCategory = findViewById(R.id.btnTopicCategory);
        txtSelectedCategory = findViewById(R.id.txt_selected_category);
        frmSelectedCategory = findViewById(R.id.frm_selected_category);
        lnlTopicCategory = findViewById(R.id.lnlTopicCategory);
        lytBottom = findViewById(R.id.lytBottom);
        lstSearch = findViewById(R.id.lstUserSearch);
        btnOk = findViewById(R.id.button2);
        txDescCharCount = findViewById(R.id.txDescCharCount);
        txDescriptionCharCount = findViewById(R.id.txDescriptionCharCount);
        btnSave = findViewById(R.id.btn_save);
        floatingLayout = findViewById(R.id.floating_layout);
        btnColorFilter = findViewById(R.id.btnColorFilter);
        ePlayerView = findViewById(R.id.epplayerview);
        // Same setup as restartPlayer: adaptive track selection driven by a fresh bandwidth meter,
        // with the player attached to the GL view so filters render on it.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));
        ePlayerView.setSimpleExoPlayer(simpleExoPlayer);
        rvColorFilters = findViewById(R.id.rvColorFilters);
        lnlColorFilters = findViewById(R.id.lnl_color_filters);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before the content view is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_Preview_Open", null);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_PREVIEW_SCREEN, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_preview);

        // getExtras() is dereferenced directly, so this screen must be started with an extras
        // bundle. getInt and getBoolean fall back to 0 and false for missing keys.
        rotation = getIntent().getExtras().getInt("rotation");
        sessionID = getIntent().getExtras().getString("session_id");
        recorData = getIntent().getExtras().getParcelableArrayList("record_list");
        topicExists = getIntent().getExtras().getBoolean("topicExists");
        askTopicCategories = getIntent().getExtras().getBoolean("askTopicCategories");
        audioSampleRate = getIntent().getExtras().getInt("audioSampleRate");
        // Unlike the other ints, a missing recordRate defaults to 1 (normal speed) rather than 0,
        // which would mean half speed.
        recordRate = getIntent().getExtras().getInt("recordRate", 1);
        // Frames for the clips are produced under the session id, and onDestroy cancels that work
        // through the same FrameManager instance.
        FrameManager.getInstance(sessionID, this).createFrames(recorData, sessionID);
        findViews();

        // After recreation the save button is dimmed again, because its alpha is the flag that
        // blocks a second save.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.getBoolean("isVideoSaved", false))
                btnSave.setAlpha(0.5f);
        }

        initViews();
        setTItle();
        showVideoFiltersIfNecessary();
        mentions = new ArrayList<>();
        // With an external sound, video setup waits until setExternalSound's player reports
        // onPrepared, which calls initExoPlayer or restartPlayer. Without one, the first clip is
        // loaded now.
        if (getIntent().getExtras().getParcelable("currentlySelectedExternalSound") != null) {
            setExternalSound();
        } else {
            initExoPlayer(recorData.get(0));
        }
    }

    /**
     * Opens the filter strip by default only the first time. The "showVideoFilters" preference
     * defaults to true and is written false right after it is shown.
     */
    private void showVideoFiltersIfNecessary() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("showVideoFilters", true)) {
            rltContainer.setVisibility(View.GONE);
            lnlColorFilters.setVisibility(View.VISIBLE);
            preferences.edit().putBoolean("showVideoFilters", false).apply();
        }
    }

    /**
     * Local-file source for one clip path. The null handler and listener mean no load events are
     * reported from this source.
     */
    private MediaSource buildMediaSource(Uri uri) {
        FileDataSourceFactory factory = new FileDataSourceFactory();
        return new ExtractorMediaSource(uri, factory, new DefaultExtractorsFactory(), null, null);
    }

    /**
     * FloatingLayout offers no collapse call here, so its private collapseViews method is invoked
     * and its private isExpanded flag flipped by reflection. If either member is missing or
     * inaccessible, the exception is printed and the menu stays as it was.
     */
    private void closeFloatingLayout() {
        //Collapse the menu through the layout's private members
        try {
            Method collapseViews = floatingLayout.getClass().getDeclaredMethod("collapseViews");
            collapseViews.setAccessible(true);
            collapseViews.invoke(floatingLayout);

            Field isExpanded = floatingLayout.getClass().getDeclaredField("isExpanded");
            isExpanded.setAccessible(true);
            // Flips the stored flag rather than setting false, so it assumes the menu was
            // expanded, which it is when a pitch button inside it was tapped.
            isExpanded.set(floatingLayout, !(Boolean) isExpanded.get(floatingLayout));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the saved flag survives recreation; mentions, pitch and the playing clip do not.
        outState.putBoolean("isVideoSaved", isVideoSaved);
        super.onSaveInstanceState(outState);
    }

    /**
     * The "selected_headline" Topic is dereferenced directly, so it must be present. goSharePage
     * reads the same extra again.
     */
    private void setTItle() {
        final Topic selectedTopic = getIntent().getExtras().getParcelable("selected_headline");
        txHeadline.setText(selectedTopic.title);
    }

    private void initViews() {
        videoRecorderBtnRetake.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoPreviewActivityWithCameraSwitch.this.finish();
            }
        });
        // The watcher drives the character counters, the user search and mention removal, and it
        // is detached and re-added around programmatic text updates in setSpans.
        etDescriptionText.addTextChangedListener(textWatcher);


        videoRecorderBtnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pitch 1 queues an up-pitch FFmpeg job and pitch 2 a down-pitch job. The share
                // page opens right after queueing, without waiting for the job to finish.
                if (audioPitchOption == 1)
                    processExternalAudioPitch(true);
                else if(audioPitchOption == 2)
                    processExternalAudioPitch(false);

                goSharePage();
            }
        });

        lstSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Replaces the word under the cursor with the chosen user, then hides the list.
                mentionClicked((SuggestedUser) adapterView.getItemAtPosition(i));
            }
        });

        etDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescriptionPage();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDescriptionPage();
            }
        });
        etDescriptionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only a key-up of BACK closes the description page; other editor actions are
                // ignored.
                if (keyEvent != null && (keyEvent.getAction() == KeyEvent.ACTION_UP) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    hideDescriptionPage();
                }
                // Returning false leaves the event unconsumed, so the default handling still runs.
                return false;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDescriptionPage();
            }
        });
        // Search results fill from the bottom; UserSearchSucceed reverses the list to suit this.
        lstSearch.setStackFromBottom(true);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha is the saved flag: 1 means not yet saved, and 0.5 is set on the first tap
                // or restored after recreation. Any other alpha only shows the toast.
                if (btnSave != null && btnSave.getAlpha() != 1) {
                    Toast.makeText(VideoPreviewActivityWithCameraSwitch.this, R.string.already_saved_video, Toast.LENGTH_LONG).show();
                    return;
                }
                if (btnSave != null) btnSave.setAlpha(0.5f);

                DialogManager.getInstance().dismissHud();

                AnalyticsHelper.getInstance().logToDestination(VideoPreviewActivityWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper
                        .ANALYTIC_RECORD_SAVE_BUTTON_TAPPED, null);

                // Cancels the compress jobs StopMotionActivityWithCameraSwitch put on the FFMPEG
                // queue. continueWithCompressVideo later queues this screen's own job built from
                // their commands.
                stopOtherFFMPEGOperations();
                DialogManager.getInstance().showHud(VideoPreviewActivityWithCameraSwitch.this);
                // Listens for save progress. State 1 is only logged, state 4 marks the video saved
                // and stops the fake progress, and state 5 stops the progress and dismisses the
                // HUD.
                saveProgressReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int state = intent.getExtras().getInt("state");
                        if (state == 1) {
                            Log.e("SAVEPROG", "FFMPEG STARTED");
                        } else if (state == 4) {
                            isVideoSaved = true;
                            invisibleFakeProgress();
                        } else if (state == 5) {
                            invisibleFakeProgress();
                            DialogManager.getInstance().dismissHud();
                        }
                    }
                };
                // Registered before the service is started, so broadcasts from the save run reach
                // this receiver.
                LocalBroadcastManager.getInstance(VideoPreviewActivityWithCameraSwitch.this).registerReceiver(saveProgressReceiver, new IntentFilter("scorp_video_save"));

                Handler saveVideo = new Handler();
                // The service starts one second after the tap and receives the anonymity choice,
                // the preview size, the filter id held on Scorp, the pitch option and the sample
                // rate.
                saveVideo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent video = new Intent(VideoPreviewActivityWithCameraSwitch.this, SavePostService.class);
                        video.putExtra("is_anon", switchAnonymus.isChecked());
                        video.putExtra("session_id", sessionID);
                        video.putExtra("previewWidth", getIntent().getExtras().getInt("previewWidth"));
                        video.putExtra("previewHeight", getIntent().getExtras().getInt("previewHeight"));
                        video.putExtra("colorFilter", Scorp.getInstance().filterToBeAppliedToPost);
                        video.putExtra("audioPitchOption", audioPitchOption);
                        video.putExtra("audioSampleRate", audioSampleRate);
                        startService(video);
                    }
                }, 1000);

                Handler compressHand = new Handler();
                // Three seconds after the tap, the compress job is queued, the HUD is swapped for
                // the fake progress animation and the "being saved" dialog is shown. A failure to
                // show the dialog is ignored.
                compressHand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueWithCompressVideo();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().dismissHud();

                                // Reset before startFakeProgress so the animation starts from zero
                                // rather than from a previous save's value.
                                BaseActivityWithProgress.fakeAnimationProgress = 0;

                                startFakeProgress();
                                try {
                                    DialogManager.getInstance().showTextCallbackDialog(getString(R.string.video_being_saved), VideoPreviewActivityWithCameraSwitch.this, null);
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }
                }, 3000);
            }
        });
        btnTopicCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoPreviewActivityWithCameraSwitch.this, TopicCategorySelectionActivity.class);
                intent.putExtra("source", "camera");
                WelcomeResponse response = Scorp.getInstance().getWelcomeResponse(VideoPreviewActivityWithCameraSwitch.this);
                // Every level of the welcome settings may be missing, so the custom prompt is
                // passed only when the whole chain is present.
                if (response != null && response.settings != null && response.settings.extra_options != null && response.settings.extra_options.topic_category_texts != null) {
                    intent.putExtra("topic_category_text", response.settings.extra_options.topic_category_texts.post_creation_text);
                }
                startActivityForResult(intent, TOPIC_CATEGORY_SELECTION_REQUEST);
            }
        });


        // The category picker is shown only when the post has no topic yet and the caller asked
        // for categories; otherwise the layout's defaults stay.
        if (!topicExists && askTopicCategories) {
            lnlTopicCategory.setVisibility(View.VISIBLE);
            btnTopicCategory.setVisibility(View.VISIBLE);
            txtSelectedCategory.setVisibility(View.GONE);
            frmSelectedCategory.setVisibility(View.GONE);
        }

        // Applied to the player created in findViews; restartPlayer repeats both steps for each
        // new player.
        simpleExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        ePlayerView.onResume();
        // Setup recyclerview for color filter thumbnails
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvColorFilters.setLayoutManager(horizontalLayoutManager);
        colorFilterAdapter = new ColorFilterRecyclerViewAdapter(this);
        // A tapped filter is stored on Scorp for the save service and applied at once to the
        // preview as a GL filter built for the camera-preview target.
        colorFilterAdapter.setClickListener(new ColorFilterRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ColorFilter filter) {
                int filterId = filter.id;
                Scorp.getInstance().filterToBeAppliedToPost = filterId;
                GlFilter newFilter = (GlFilter) ColorFilterHelper.createFilter(filterId, ColorFilterHelper.TARGET_CAMERA_PREVIEW);
                ePlayerView.setGlFilter(newFilter);
            }
        });
        rvColorFilters.setAdapter(colorFilterAdapter);
        btnColorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rltContainer.setVisibility(View.GONE);
                lnlColorFilters.setVisibility(View.VISIBLE);
            }
        });

        // The FAB that opens the pitch menu. Its icon shows a close symbol while open and the
        // current pitch once collapsed.
        final FloatingActionButton currentFloatingActionButton = findViewById(R.id.currentPitchFAB);
        floatingLayout.setOnMenuExpandedListener(new FloatingLayout.OnMenuExpandedListener() {
            @Override
            public void onMenuExpanded() {
            }

            @Override
            public void onMenuWillExpand() {
                currentFloatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_filter_close));
            }

            @Override
            public void onMenuCollapsed() {
                // Values other than 0, 1 and 2 leave the icon unchanged.
                switch (audioPitchOption) {
                    case 0:
                        currentFloatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_filter_default));
                        break;
                    case 1:
                        currentFloatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_filter__chipmunk));
                        break;
                    case 2:
                        currentFloatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_filter_fat));
                        break;
                }
            }
        });
        final FloatingActionButton lowPitchFAB = findViewById(R.id.lowPitchFAB);
        final FloatingActionButton highPitchFAB = findViewById(R.id.highPitchFAB);
        final FloatingActionButton normalPitchFAB = findViewById(R.id.normalPitchFAB);
        View.OnClickListener pitchFABClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets all three pitch buttons to white with an accent icon on the normal one,
                // then marks the tapped button with the accent color. Normal gets a white icon so
                // it stays visible on the accent background.
                closeFloatingLayout();
                lowPitchFAB.setFabColor(getResources().getColor(R.color.white));
                highPitchFAB.setFabColor(getResources().getColor(R.color.white));
                normalPitchFAB.setFabColor(getResources().getColor(R.color.white));
                normalPitchFAB.setFabIconColor(getResources().getColor(R.color.colorAccent));
                // Low maps to option 2 (pitch 0.625) and high to option 1 (pitch 1.6).
                if (v == lowPitchFAB) {
                    audioPitchOption = 2;
                } else if (v == highPitchFAB) {
                    audioPitchOption = 1;
                } else if (v == normalPitchFAB) {
                    audioPitchOption = 0;
                    normalPitchFAB.setFabIconColor(getResources().getColor(R.color.white));
                }
                ((FloatingActionButton) v).setFabColor(getResources().getColor(R.color.colorAccent));
                // With an external sound only that player's pitch changes. Otherwise the video
                // player is torn down and rebuilt, because initExoPlayer applies the pitch through
                // audioPitchChanged.
                if (soundMediaPlayer != null) {
                    audioPitchChangedForExternal();
                } else {
                    if (ePlayerView != null) ePlayerView.onPause();
                    stopExoVideo();
                    restartPlayer();
                }
            }
        };
        lowPitchFAB.setOnClickListener(pitchFABClickListener);
        highPitchFAB.setOnClickListener(pitchFABClickListener);
        normalPitchFAB.setOnClickListener(pitchFABClickListener);
    }

    /**
     * Combines speed from recordRate with pitch from audioPitchOption. For example, recordRate 0
     * with option 1 gives PlaybackParameters(0.5, 1.6), and an unknown option is reset to 0 with
     * pitch 1.
     */
    private void audioPitchChanged() {
        float speed;
        switch (recordRate) {
            case 0:
                speed = 0.5f;
                break;
            case 2:
                speed = 2f;
                break;
            default:
                speed = 1f;
        }
        PlaybackParameters playbackParameters;
        switch (audioPitchOption) {
            case 1:
                playbackParameters = new PlaybackParameters(speed, 1.6f);
                break;
            case 2:
                playbackParameters = new PlaybackParameters(speed, 0.625f);
                break;
            case 0:
            default:
                audioPitchOption = 0;
                playbackParameters = new PlaybackParameters(speed, 1f);
                break;
        }

        simpleExoPlayer.setPlaybackParameters(playbackParameters);
        // A queued pitch job built for the old option is cancelled; only the continue button
        // queues a new one.
        QueueManager.getInstance("FFMPEG").cancel(changeAudioPitchRunnable, "FFMPEG");
    }

    /**
     * The external sound always plays at speed 1, whatever recordRate is; only its pitch follows
     * the option, with unknown values reset to 0.
     */
    private void audioPitchChangedForExternal() {
        switch (audioPitchOption) {
            case 1:
                soundMediaPlayer.setPlaybackParameters(1f, 1.6f);
                break;
            case 2:
                soundMediaPlayer.setPlaybackParameters(1f, 0.6250f);
                break;
            case 0:
            default:
                audioPitchOption = 0;
                soundMediaPlayer.setPlaybackParameters(1f, 1f);
                break;
        }
        QueueManager.getInstance("FFMPEG").cancel(changeAudioPitchRunnable, "FFMPEG");
    }

    /**
     * Swaps the filter strip back for the main controls. The view argument is not read, so
     * onBackPressed passes null.
     */
    public void closeColorFilterView(View view) {
        lnlColorFilters.setVisibility(View.GONE);
        rltContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == TOPIC_CATEGORY_SELECTION_REQUEST) {
                if (data != null && data.hasExtra("topicCategory")) {
                    final TopicCategory topicCategory = data.getExtras().getParcelable("topicCategory");
                    // Ids are appended; the button is hidden right after, so a second pick needs
                    // the label tap that clears the list first.
                    selectedTopicCategoryIds.add(topicCategory.id);
                    btnTopicCategory.setVisibility(View.GONE);
                    txtSelectedCategory.setText(topicCategory.name);
                    txtSelectedCategory.setVisibility(View.VISIBLE);
                    frmSelectedCategory.setVisibility(View.VISIBLE);

                    // Tapping the chosen label drops the selection and shows the picker button
                    // again.
                    txtSelectedCategory.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedTopicCategoryIds = new ArrayList<>();
                            btnTopicCategory.setVisibility(View.VISIBLE);
                            txtSelectedCategory.setVisibility(View.GONE);
                            frmSelectedCategory.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks in the session folder for a file named exactly "compressed.mp4" and accepts it only if
     * its metadata gives a duration. A missing or non-numeric duration raises an exception, which
     * counts as no file.
     */
    private boolean isCompressedVideoFileExist() {
        String folder = Utils.getInstance().createVideoFolder(this, sessionID);
        boolean fileexist = false;
        File folderFiles = new File(folder);
        for (File file : folderFiles.listFiles()) {
            if (file.isFile()) {
                String name = file.getName();
                if (name.equals("compressed.mp4")) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(this, Uri.fromFile(new File(folder + "/" + "compressed.mp4")));
                        // extractMetadata returns null when the key is absent, and parseLong then
                        // throws into the catch below.
                        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        if (duration != 0) //A non-zero duration marks the compressed file as valid
                            fileexist = true;
                    } catch (Exception ex) {
                        fileexist = false;
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                    // Stops after the first file with that name; other files in the folder are not
                    // checked.
                    break;
                }
            }
        }
        return fileexist;
    }

    /**
     * Queues a compress job only when no valid compressed file exists. A one-clip session reuses
     * the single-clip command from StopMotionActivityWithCameraSwitch and a multi-clip session the
     * multi-clip one, so those static runnables must be set. An empty recorData queues nothing.
     */
    private void continueWithCompressVideo() {
        boolean fileexist = isCompressedVideoFileExist();
        if (!fileexist) {
            final String newDestinationPath = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionID) + "/" + "compressed.mp4";
            File compressedFile = new File(newDestinationPath);
            // A leftover file that failed validation is deleted before FFmpeg writes a new one.
            if (compressedFile.exists()) compressedFile.delete();

            Log.e("SAVEPROG", "recorData size:" + recorData.size());
            if (recorData.size() == 1) {
                compressedRunnableSingle = new CompressRunnable("COMPRESS", StopMotionActivityWithCameraSwitch.compressRunnableSingle.ffmpegCommand);
                QueueManager.getInstance("FFMPEG").execute(compressedRunnableSingle, "FFMPEG");
                Log.e("SAVEPROG", "compressRunnableSingle started");
            } else if (recorData.size() > 1) {
                compressedRunnable = new CompressRunnable("COMPRESS", StopMotionActivityWithCameraSwitch.compressRunnable.ffmpegCommand);
                QueueManager.getInstance("FFMPEG").execute(compressedRunnable, "FFMPEG");
                Log.e("SAVEPROG", "compressRunnable started");
            }
        } else Log.e("SAVEPROG", "COMPRESSED FILE EXIST");
    }

    private void stopOtherFFMPEGOperations() {
        QueueManager.getInstance("FFMPEG").cancel(StopMotionActivityWithCameraSwitch.compressRunnableSingle, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(StopMotionActivityWithCameraSwitch.compressRunnable, "FFMPEG");
    }

    private void mentionClicked(SuggestedUser user) {
        int cursorPos = etDescriptionText.getSelectionStart();
        String[] strings = etDescriptionText.getText().toString().split(" ");
        int charCount = 0;
        String currentString = "";
        for (String string : strings) {
            System.out.println(string);
            charCount += string.length() + 1;
            if (charCount > cursorPos) {
                currentString = string;
                break;
            }
        }

        // Only the word under the cursor is replaced, at its own position in the text.
        int wordStart = charCount > cursorPos ? charCount - currentString.length() - 1 : cursorPos;
        String textWithSelectedUser = new StringBuilder(etDescriptionText.getText().toString()).replace(wordStart, wordStart + currentString.length(), "@" + user.user.username + " ").toString();
        setSpans(textWithSelectedUser, user);
        lstSearch.setVisibility(View.GONE);
    }

    private void setSpans(String text, SuggestedUser user) {
        StyleSpan s = new StyleSpan(android.graphics.Typeface.BOLD);
        // The last "@username" is taken as the new mention's start, since the inserted text is
        // searched for its final occurrence.
        int startingIndex = text.lastIndexOf("@" + user.user.username);
        int length = user.user.username.length() + 1;
        Mention newMention = new Mention();
        newMention.length = length;
        newMention.startIndex = startingIndex;
        newMention.user = user;
        newMention.span = s;
        mentions.add(newMention);
        // setText inside updateSpans would otherwise fire the watcher and start a search or remove
        // mentions for this programmatic change.
        etDescriptionText.removeTextChangedListener(textWatcher);
        updateSpans(text);
        etDescriptionText.addTextChangedListener(textWatcher);
        // The cursor moves to the end of the text, after the inserted mention and its trailing
        // space.
        etDescriptionText.setSelection(etDescriptionText.getText().length());

    }

    /**
     * Rebuilds the whole text with every mention's span. Start indexes are first recomputed with
     * Utils.findMention, so mentions follow text that moved.
     */
    public void updateSpans(String text) {
        SpannableStringBuilder newDraftText = new SpannableStringBuilder(text);
        for (int i = 0; i < mentions.size(); i++) {
            int newIndex = Utils.getInstance().findMention(text, "@" + mentions.get(i).user.user.username);
            mentions.get(i).startIndex = newIndex;
        }
        for (Mention mention : mentions) {
            try {
                // An index that falls outside the text makes setSpan throw. That mention is then
                // left unstyled while the others are still applied.
                newDraftText.setSpan(mention.span, mention.startIndex, mention.startIndex + mention.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        etDescriptionText.setText(newDraftText);
    }

    /**
     * Copies the full description into the summary field as plain text, which drops the bold spans
     * there, and restores the preview controls hidden by showDescriptionPage.
     */
    private void hideDescriptionPage() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etDescriptionText.getWindowToken(), 0);

        lytDescription.setVisibility(View.GONE);
        etDescription.setText(etDescriptionText.getText().toString());
        videoRecorderBtnRetake.setVisibility(View.VISIBLE);
        videoRecorderBtnContinue.setVisibility(View.VISIBLE);
        txHeadline.setVisibility(View.VISIBLE);
        lytBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Focus is requested before showSoftInput, because the keyboard is shown for the focused
     * field.
     */
    private void showDescriptionPage() {
        lytDescription.setVisibility(View.VISIBLE);
        etDescriptionText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etDescriptionText, InputMethodManager.SHOW_IMPLICIT);

        videoRecorderBtnRetake.setVisibility(View.GONE);
        videoRecorderBtnContinue.setVisibility(View.GONE);
        txHeadline.setVisibility(View.GONE);
        lytBottom.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // The flag is set before the player is released, so a READY callback arriving during
        // teardown does not restart playback.
        fromPause = true;
        super.onPause();
        if (ePlayerView != null) {
            ePlayerView.onPause();
        }
        // Releases and nulls simpleExoPlayer; restartPlayer must run before the player is used
        // again, which onResume does.
        stopExoVideo();
    }

    /**
     * Builds a fresh SimpleExoPlayer, attaches it to the GL view and reloads from the first clip.
     * It is used after stopExoVideo has released the old one.
     */
    private void restartPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));
        ePlayerView.setSimpleExoPlayer(simpleExoPlayer);
        simpleExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        ePlayerView.onResume();
        initExoPlayer(recorData.get(0));
    }

    /**
     * unregisterUploadReceivers is the base activity's call; the player is rebuilt only when
     * coming back from onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        unregisterUploadReceivers();
        if (fromPause) {
            restartPlayer();
            fromPause = false;
        }
    }

    @Override
    public void onBackPressed() {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_PREVIEW_BACK, null);

        // Closing the color-filter panel ends handling for this press.
        if (lnlColorFilters.getVisibility() == View.VISIBLE) {
            closeColorFilterView(null);
            return;
        }
        if (lytDescription.getVisibility() == View.VISIBLE) {
            hideDescriptionPage();
        } else {
            // While Scorp reports a save in progress, leaving needs confirmation, because the save
            // and its FFmpeg jobs are cancelled on the way out.
            if (Scorp.getInstance().isSavingVideo) {
                DialogManager.getInstance().showTwoButtonDialog(getString(R.string.incomplete_video_recording), R.string.yes_lowercase, R.string.cancel_lowercase, this, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Every job this screen or the recorder may have queued is cancelled, and
                        // SavePostService is told through the "save_video_cancel" broadcast.
                        stopOtherFFMPEGOperations();
                        QueueManager.getInstance("FFMPEG").cancel(compressedRunnableSingle, "FFMPEG");
                        QueueManager.getInstance("FFMPEG").cancel(compressedRunnable, "FFMPEG");
                        QueueManager.getInstance("FFMPEG").cancel(changeAudioPitchRunnable, "FFMPEG");
                        Intent intentCancelSaving = new Intent("save_video_cancel");
                        LocalBroadcastManager.getInstance(VideoPreviewActivityWithCameraSwitch.this).sendBroadcast(intentCancelSaving);
                        DialogManager.getInstance().showHud(VideoPreviewActivityWithCameraSwitch.this);
                        // The screen closes two seconds later, behind a HUD, giving the cancel
                        // broadcast time to be handled.
                        Handler cancelVideoSaving = new Handler();
                        cancelVideoSaving.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().dismissHud();
                                        VideoPreviewActivityWithCameraSwitch.super.onBackPressed();
                                    }
                                });
                            }
                        }, 2000);
                    }
                }, null);
            } else {
                // Without a running save, queued jobs are still cancelled before leaving.
                QueueManager.getInstance("FFMPEG").cancel(compressedRunnableSingle, "FFMPEG");
                QueueManager.getInstance("FFMPEG").cancel(compressedRunnable, "FFMPEG");
                QueueManager.getInstance("FFMPEG").cancel(changeAudioPitchRunnable, "FFMPEG");
                super.onBackPressed();
            }
        }
    }

    /**
     * Packs the clips, preview size, rotation, session id and a SendPostRequest for
     * VideoShareActivityWithCameraSwitch. It also logs the anonymity choice, mention count and
     * description text.
     */
    private void goSharePage() {
        Intent videoShare = new Intent(this, VideoShareActivityWithCameraSwitch.class);
        videoShare.putExtra("record_list", recorData);
        videoShare.putExtra("previewWidth", getIntent().getExtras().getInt("previewWidth"));
        videoShare.putExtra("previewHeight", getIntent().getExtras().getInt("previewHeight"));
        Topic selectedTopic = getIntent().getExtras().getParcelable("selected_headline");
        SendPostRequest request = new SendPostRequest();
        if (switchAnonymus.isChecked()) {
            request.anonymous = 1;
        } else {
            request.anonymous = 0;
        }
        // The description comes from the summary field, which hideDescriptionPage fills from the
        // editor text.
        request.description = etDescription.getText().toString();
        request.topic_title = selectedTopic.title;
        request.topic_id = selectedTopic.id;
        request.audioPitchOption = audioPitchOption;
        request.mentions = new ArrayList<>();
        for (Mention mention : mentions) {
            MentionPost newMention = new MentionPost();
            newMention.id = mention.user.user.id;
            newMention.length = mention.length;
            // Offsets are read from where each span sits in the editor now, not from the stored
            // startIndex. getSpanStart gives -1 for a span no longer attached.
            newMention.offset = etDescriptionText.getText().getSpanStart(mention.span);
            newMention.type = "user";
            request.mentions.add(newMention);
        }
        // Only the external sound's id is sent; the audio file itself stays in the session folder.
        if (getIntent().getExtras().getParcelable("currentlySelectedExternalSound") != null)
            request.external_audio_id = ((SoundCategoryDetail) getIntent().getExtras().getParcelable("currentlySelectedExternalSound")).id;
        if (selectedTopicCategoryIds != null && selectedTopicCategoryIds.size() > 0) {
            request.topic_categories = selectedTopicCategoryIds;
        }
        Bundle params = new Bundle();
        params.putBoolean(AnalyticsHelper.ANALYTIC_RECORD_PREVIEW_ANONYMOUS_PARAM_KEY,
                switchAnonymus.isChecked());
        params.putInt(AnalyticsHelper.ANALYTIC_RECORD_PREVIEW_MENTION_COUNT_PARAM_KEY, mentions != null ? mentions.size() : 0);
        params.putString(AnalyticsHelper.ANALYTIC_RECORD_PREVIEW_TEXT_PARAM_KEY, etDescription != null ? etDescription.getText().toString() : null);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_PREVIEW_NEXT, params);
        videoShare.putParcelableArrayListExtra("record_data", recorData);
        videoShare.putExtra("request_json", request);
        videoShare.putExtra("rotation", rotation);
        videoShare.putExtra("session_id", sessionID);
        // True only when the extra exists and is true; a missing key or bundle gives false.
        videoShare.putExtra("fromCreatePostFilter", getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromCreatePostFilter") && getIntent().getExtras().getBoolean("fromCreatePostFilter") ? true : false);
        startActivity(videoShare);
    }

    // Start video playback and the external sound if there is one
    public void startExoVideo() {
        // The sound player is handed the summed time of earlier clips before start() is called on it,
        // so it lines up with the current clip.
        if (simpleExoPlayer != null && !simpleExoPlayer.getPlayWhenReady())
            simpleExoPlayer.setPlayWhenReady(true);
        if (soundMediaPlayer != null) {
            soundMediaPlayer.seekTo(getTotalPlaybackTimeUntilNow());
            soundMediaPlayer.start();
        }
    }

    /**
     * Releasing, not just pausing, the video player means every resume path builds a new one. The
     * external sound is only paused, so it can be seeked and restarted.
     */
    public void stopExoVideo() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.stop();
            simpleExoPlayer.release();
            simpleExoPlayer = null;
        }
        if (soundMediaPlayer != null) {
            soundMediaPlayer.pause();
        }
    }

    //Prepare the player with the given recording
    private void initExoPlayer(RecordingModel recordingModel) {
        // The pitch is applied first, and playWhenReady is set false at the end, so the first
        // STATE_READY reaches the branch in onPlayerStateChanged that starts playback.
        audioPitchChanged();
        // indexOf matches by equals, so the index is that of the first clip equal to the argument;
        // every call here passes recorData.get(0).
        currentVideoIndex = recorData.indexOf(recordingModel);
        MediaSource mediaSource = buildMediaSource(Uri.parse(recordingModel.filePath));
        simpleExoPlayer.prepare(mediaSource);
        simpleExoPlayer.addListener(this);
        simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        simpleExoPlayer.setPlayWhenReady(false);
        setExoPlayerOrientation(recordingModel.orientation);
    }

    /**
     * Orientation 0 shows the container unmirrored. Any other value flips it horizontally with
     * scaleX -1.
     */
    public void setExoPlayerOrientation(int orientation) {
        this.currentOrientation = orientation;
        if (orientation == 0) {
            findViewById(R.id.linearlayoutcc).setScaleX(1);
        } else {
            //Mirror the video for any other orientation
            findViewById(R.id.linearlayoutcc).setScaleX(-1);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY: {
                //When start & restart player
                Log.e("onPlayerStateChanged", "STATE_READY " + currentVideoIndex + " " + playWhenReady);
                // Starts only on a READY that arrives with playWhenReady false, after
                // initExoPlayer or after the ENDED branch. The READY that follows startExoVideo
                // carries true and is skipped.
                if (!playWhenReady && !fromPause) {
                    setExoPlayerOrientation(recorData.get(currentVideoIndex).orientation);
                    startExoVideo();
                }
            }
            break;
            // playWhenReady here is the value when the clip ended, so a playing clip advances even
            // though it is set false just above. A clip that ended while paused does not.
            case Player.STATE_ENDED: {//Prepare next video
                simpleExoPlayer.stop();
                simpleExoPlayer.setPlayWhenReady(false);
                if (playWhenReady) {
                    // With 3 clips, index 2 wraps to 0, and otherwise the index moves up by one.
                    if (recorData.size() - 1 == currentVideoIndex) { //Check last item
                        currentVideoIndex = 0;
                    } else currentVideoIndex++;
                    MediaSource mediaSource = buildMediaSource(Uri.parse(recorData.get(currentVideoIndex).filePath));
                    simpleExoPlayer.prepare(mediaSource);
                    // The sound is paused 100 ms after the next clip is prepared; startExoVideo
                    // seeks it and starts it again when that clip is ready.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (soundMediaPlayer != null) {
                                soundMediaPlayer.pause();
                            }
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * A failed clip is skipped the same way STATE_ENDED advances, wrapping after the last. The
     * next READY starts playback if playWhenReady is false.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        //Skip to the next recording
        if (recorData.size() - 1 == currentVideoIndex) { //Check last item
            currentVideoIndex = 0;
        } else currentVideoIndex++;
        MediaSource mediaSource = buildMediaSource(Uri.parse(recorData.get(currentVideoIndex).filePath));
        simpleExoPlayer.prepare(mediaSource);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("onPlaybackParameters", "" + playbackParameters.pitch);
    }

    /**
     * Searches only for a word starting with "@" that is not already a mention. Any other word
     * cancels a pending search and hides the list.
     */
    private void search(String searchKeyword) {
        lstSearch.setVisibility(View.GONE);
        if (!searchKeyword.startsWith("@") || isSearchedUserAllreadyMentioned(searchKeyword)) {
            try {
                lstSearch.setVisibility(View.GONE);
                if (searchRequestHandler != null) {
                    searchRequestHandler.removeCallbacks(searchRunnable);
                }
            } catch (Exception exception) {
            }
        } else {
            if (searchRequestHandler != null) {
                searchRequestHandler.removeCallbacks(searchRunnable);
            } else {
                searchRequestHandler = new Handler();
            }
            // The runnable captures this keyword, so only the last word typed within 500 ms is
            // searched.
            searchRunnable = new Runnable() {
                @Override
                public void run() {
                    // Only the first "@" becomes a space, so the keyword keeps one leading
                    // character that sendSearch's length check counts.
                    sendSearch(searchKeyword.replaceFirst("@", " "));
                }
            };
            searchRequestHandler.postDelayed(searchRunnable, 500);
        }
    }

    /**
     * Watches the description editor. Before a change it unlinks a mention being edited; after the
     * change it updates both counters and starts a search for the word under the cursor.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Uses the same word-under-cursor scan as mentionClicked, applied to the text before
            // the edit.
            int cursorPos = etDescriptionText.getSelectionStart();
            String[] strings = etDescriptionText.getText().toString().split(" ");
            int charCount = 0;
            String currentString = "";
            for (String string : strings) {
                System.out.println(string);
                charCount += string.length() + 1;
                if (charCount > cursorPos) {
                    currentString = string;
                    break;
                }
            }
            // Editing inside an existing mention removes its span and its entry, so it is neither
            // bolded nor sent with the post.
            if (isSearchedUserAllreadyMentioned(currentString) && currentString.startsWith("@")) {
                LogManager.getInstance().logDebug("SEARCH_EDITTED_TEXT", currentString);
                Mention mentionToBeRemoved = null;
                for (Mention mention : mentions) {
                    // The word is trimmed and all "@" characters are removed before comparing it
                    // with each username.
                    if (mention.user.user.username.equals(currentString.trim().replace("@", ""))) {
                        mentionToBeRemoved = mention;
                        break;
                    }
                }
                if (mentionToBeRemoved != null) {
                    etDescriptionText.getText().removeSpan(mentionToBeRemoved.span);
                    mentions.remove(mentionToBeRemoved);
                    // Detaching and reattaching the same watcher leaves it registered once, at the
                    // end of the listener list.
                    etDescriptionText.removeTextChangedListener(textWatcher);
                    etDescriptionText.addTextChangedListener(textWatcher);
                }
            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                LogManager.getInstance().logDebug("SEARCH_TEXT", s.toString());
                // Counts trimmed length against a 140 limit shown in both counters. "  hi " shows
                // "2/140".
                int length = s.toString().trim().length();
                txDescCharCount.setText(length + "/140");
                txDescriptionCharCount.setText(length + "/140");
                int cursorPos = etDescriptionText.getSelectionStart();
                String[] strings = etDescriptionText.getText().toString().split(" ");
                int charCount = 0;
                String currentString = "";
                for (String string : strings) {
                    System.out.println(string);
                    charCount += string.length() + 1;
                    if (charCount > cursorPos) {
                        currentString = string;
                        break;
                    }
                }
                // Any exception from the counting or the search is swallowed, so typing is never
                // interrupted.
                search(currentString);
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void UserSearchSucceed(SearchUserResponse response) {
        // An empty result leaves the list as search() left it, which is hidden.
        if (response.users.size() == 0)
            return;
        // With the list stacked from bottom, reversing puts the first returned user at the bottom
        // row.
        Collections.reverse(response.users);
        SuggestedUserAdapter adapter = new SuggestedUserAdapter(this, response.users, true);
        lstSearch.setAdapter(adapter);
        lstSearch.setVisibility(View.VISIBLE);
    }

    public void UserSearchFailed() {

    }

    /**
     * Compares the text, with every "@" removed, exactly against each mentioned username. A name
     * differing only in case counts as not mentioned.
     */
    public boolean isSearchedUserAllreadyMentioned(String currentText) {
        for (Mention mention : mentions) {
            if (mention.user.user.username.equals(currentText.replace("@", "")))
                return true;
        }
        return false;
    }

    private void sendSearch(String keyword) {
        // Keywords of length 2 or less send no request, and nothing hides or clears the list here.
        if (keyword.length() > SEARCH_REQUIRED_LEN) {
            LogManager.getInstance().logDebug("SEARCH", keyword);
            new ScorpApi().searchUsers(this, keyword, this);
        }
    }

    /**
     * Builds the FFmpeg command that re-pitches the session's compressed.mp4 into
     * compressedPitchedVideo.mp4, with the video stream copied unchanged, and queues it on the
     * FFMPEG queue.
     */
    private void processExternalAudioPitch(boolean upPitch) {
        String fn = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionID) + "/" + "compressed.mp4";

        File tempPitchVideoFile = new File(Utils.getInstance().createVideoFolder(this, sessionID) + "/" + "compressedPitchedVideo.mp4");
        if (tempPitchVideoFile.exists()) tempPitchVideoFile.delete();
        // The pitched file's name is kept on Scorp so other code can pick the output; it is set
        // before the job runs.
        Scorp.getInstance().filePostPath = "/compressedPitchedVideo.mp4";
        // The pitch shift is done in two filters: asetrate changes pitch and tempo together, and
        // atempo then undoes the tempo change. The two factors are always reciprocal, so 1.6 ×
        // 0.625 = 1.0 and the output keeps the input's length. For upPitch at 44100 Hz,
        // asetrate=44100*1.6 (70560 Hz) raises the pitch, then atempo=0.625 slows it back down.
        String ffmpegCommand = "-i " + "__inputV__" + " -c:v copy -filter:a asetrate=" +
                "__audioSampleRate__*" + (upPitch ? 1.6 : 0.625) + "," + "atempo=" + (!upPitch ? 1.6 : 0.625) + " -y " + "__output__";
        // The sample-rate placeholder is filled with the audio's rate, which the recorder passed.
        // The command is split on single spaces before it runs, so the input and output paths
        // must not contain spaces.
        ffmpegCommand = ffmpegCommand.replace("__inputV__", "" + fn).replace("__audioSampleRate__", "" + audioSampleRate).replace("__output__", tempPitchVideoFile.getAbsolutePath()).trim();
        Log.e("CHANGE_AUDIO_PITCH", ffmpegCommand);
        // A new job replaces the field, so later cancels reach only the latest queued pitch job.
        changeAudioPitchRunnable = new ChangeAudioPitchRunnable("CHANGE_AUDIO_PITCH", ffmpegCommand);
        QueueManager.getInstance("FFMPEG").execute(changeAudioPitchRunnable, "FFMPEG");
    }

    /**
     * Queue job that runs one FFmpeg command. The command is started on the main looper after a
     * 200 ms delay, and finish() is called from its onFinish callback.
     */
    public class ChangeAudioPitchRunnable extends AsyncRunnable {
        private final String ffmpegCommand;
        public FFmpeg changeAudioPitchRunnableFFmpeg;

        public ChangeAudioPitchRunnable(String tag, String ffmpegCommand) {
            super(tag);

            this.ffmpegCommand = ffmpegCommand;
        }

        @Override
        public void run() {
            super.run();
            // The FFmpeg call is posted to the main looper, and await() is then called on the
            // queue's side.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeAudioPitchRunnableFFmpeg = FFmpeg.getInstance(VideoPreviewActivityWithCameraSwitch.this);
                    try {
                        changeAudioPitchRunnableFFmpeg.execute(ffmpegCommand.trim().split(" "), new FFmpegExecuteResponseHandler() {
                            @Override
                            public void onSuccess(String s) {
                                Log.d(TAG, "SUCCESS");
                            }

                            @Override
                            public void onProgress(String s) {
                                Log.d(TAG, "PROGRESS " + s);
                                // Each progress line is kept through addErrorMessage, and
                                // sendErrorMessagesIfNecessary receives the command in onFinish.
                                addErrorMessage(s);
                            }

                            @Override
                            public void onFailure(String s) {
                                Log.d(TAG, "FAILURE " + s);
                                // onFailure only flips the flag; the error broadcast and the
                                // delayed finish happen in onFinish.
                                isSuccessful = false;
                            }

                            @Override
                            public void onStart() {
                                Log.d(TAG, "START");
                            }

                            @Override
                            public void onFinish() {
                                Log.d(TAG, "FINISH");
                                // On failure the session's error broadcast goes out, and finish()
                                // is delayed 100 ms instead of running at once.
                                sendErrorMessagesIfNecessary(ffmpegCommand);
                                if (!isSuccessful) sendErrorBroadcastMessage(sessionID);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, isSuccessful ? 0 : 100);
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
            // If FFmpeg is already running, the exception is printed and onFinish never calls
            // finish().
            await();
        }
    }

    /**
     * Replaces any existing sound player and loads "downloadedExternalSound.mp3" from the session
     * folder asynchronously. Video playback is set up only once that sound is prepared.
     */
    private void setExternalSound() {
        if (soundMediaPlayer != null)
            soundMediaPlayer.release();
        soundMediaPlayer = new ExoAudioPlayer(this);
        soundMediaPlayer.setListenerMux(new ListenerMux(new ListenerMux.Notifier() {
            @Override
            public void onPrepared() {
                super.onPrepared();
                // onPrepared can arrive after the screen is destroyed, and then nothing is
                // touched.
                if (!isDestroyed()) {
                    soundMediaPlayer.setVolume(1f, 1f);
                    // A null video player means onPause released it while the sound loaded, so a
                    // new one is built. Otherwise the existing player is loaded with the first
                    // clip.
                    if (simpleExoPlayer == null) {
                        if (ePlayerView != null) {
                            ePlayerView.onPause();
                        }
                        stopExoVideo();
                        restartPlayer();
                    } else {
                        initExoPlayer(recorData.get(0));
                    }
                }
            }

            @Override
            public void onExoPlayerError(ExoMediaPlayer anyPlaybackException, Exception outException) {

            }

            @Override
            public void onMediaPlaybackEnded() {

            }

            // Returning false tells the mux not to report completion; the sound is driven only by
            // startExoVideo and the pause calls.
            @Override
            public boolean shouldNotifyCompletion(long l) {
                return false;
            }
        }));
        String extSoundPath = Utils.getInstance().createVideoFolder(this, sessionID) + "/" + "downloadedExternalSound.mp3";
        Uri uri = Uri.parse(extSoundPath);
        soundMediaPlayer.setDataSource(uri);
        // The sound starts only from startExoVideo, after the first clip is ready.
        soundMediaPlayer.prepareAsync();
    }

    // Total playback time of the recordings before the current one, adjusted for their speed
    private int getTotalPlaybackTimeUntilNow() {
        // Sums earlier clips' durations, halved for recordRate 2 and doubled for any other rate
        // but 1. Clips of 4000 ms at rate 1 and 3000 ms at rate 2, with currentVideoIndex 2, give
        // 4000 + 1500 = 5500.
        int totalTimeUntilCurrentVideoIndex = 0;
        for (int x = 0; x < currentVideoIndex; x++) {
            double multiplier = 1;
            if(recorData.get(x).recordRate != 1){
                if(recorData.get(x).recordRate == 2){
                    multiplier = 0.5;
                } else multiplier = 2;
            }
            // Each clip's product is cast to int before it is added, so fractional milliseconds
            // are dropped per clip.
            totalTimeUntilCurrentVideoIndex += (int) (recorData.get(x).duration * multiplier);
        }
        return totalTimeUntilCurrentVideoIndex;
    }

    /**
     * Horizontal strip of the fixed filter list. It keeps exactly one entry selected and reports
     * taps through ItemClickListener.
     */
    public static class ColorFilterRecyclerViewAdapter extends RecyclerView.Adapter<ColorFilterRecyclerViewAdapter.ViewHolder> {
        private ArrayList<ColorFilter> colorFilters;
        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;
        private Context mContext;

        public ColorFilterRecyclerViewAdapter(Context context) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            createColorFilters();
        }

        /**
         * The first entry, id 0, is the no-filter choice and starts selected. The other ids are
         * passed as they are to ColorFilterHelper.
         */
        private void createColorFilters() {
            colorFilters = new ArrayList<>();
            colorFilters.add(new ColorFilter(mContext.getString(R.string.video_filter_name_none), 0, R.drawable.ic_video_filter_default, true));
            colorFilters.add(new ColorFilter("Sultanahmet", 10000, R.drawable.ic_video_filter_sephia, false));
            colorFilters.add(new ColorFilter("Bodrum", 10002, R.drawable.ic_video_filter_vignette, false));
            colorFilters.add(new ColorFilter("Çeşme", 10003, R.drawable.ic_video_filter_haze, false));
            colorFilters.add(new ColorFilter("Cihangir", 10004, R.drawable.ic_video_filter_grayscale, false));
            colorFilters.add(new ColorFilter("Gaziantep", 10005, R.drawable.ic_video_filter_bulgedistort, false));
            colorFilters.add(new ColorFilter("Kapadokya", 10006, R.drawable.ic_video_earlybird, false));
            colorFilters.add(new ColorFilter("Antalya", 10007, R.drawable.ic_video_brannan, false));
            colorFilters.add(new ColorFilter("Karaköy", 10008, R.drawable.ic_video_filter_falsecolor, false));
            colorFilters.add(new ColorFilter("Nişantaşı", 10009, R.drawable.ic_video_starea, false));
            colorFilters.add(new ColorFilter("Taksim", 10010, R.drawable.ic_video_filter_exposure, false));
            colorFilters.add(new ColorFilter("Karşıyaka", 10011, R.drawable.ic_video_filter_blue, false));
            colorFilters.add(new ColorFilter("Konya", 10012, R.drawable.ic_video_filter_purple, false));
            colorFilters.add(new ColorFilter("Adana", 10013, R.drawable.ic_video_filter_crttv, false));
            colorFilters.add(new ColorFilter("Ankara", 10014, R.drawable.ic_video_filter_sharp, false));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.colorfilter_item_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final ColorFilter colorFilter = colorFilters.get(position);
            holder.imageView.setImageResource(colorFilter.image);
            holder.textView.setText(colorFilter.name);
            // The selection mark follows isSelected, so the highlight survives the full rebind
            // after a tap.
            holder.selectedView.setVisibility(colorFilter.isSelected ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every selection before marking the tapped entry, so at most one entry
                    // is selected.
                    for (int i = 0; i < colorFilters.size(); i++) {
                        if (colorFilters.get(i).isSelected) {
                            colorFilters.get(i).isSelected = false;
                        }
                    }
                    // indexOf finds the same object bound at this position, so the tapped entry is
                    // marked even if positions are later rebound.
                    colorFilters.get(colorFilters.indexOf(colorFilter)).isSelected = true;
                    notifyDataSetChanged();
                    if (mClickListener != null) {
                        mClickListener.onItemClick(colorFilter);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return colorFilters.size();
        }

        /**
         * Takes a list position, not a filter id.
         */
        public ColorFilter getItem(int id) {
            return colorFilters.get(id);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        public interface ItemClickListener {
            void onItemClick(ColorFilter bitmapWithName);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView textView;
            public View selectedView;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                textView = itemView.findViewById(R.id.textView);
                selectedView = itemView.findViewById(R.id.view_selected);
            }
        }
    }

    /**
     * Cancels frame work for the session, releases both players and detaches the GL view before
     * the save receiver is unregistered.
     */
    @Override
    protected void onDestroy() {
        FrameManager.getInstance(sessionID, this).cancelFrameRunnable(sessionID);
        if (soundMediaPlayer != null) {
            soundMediaPlayer.release();
        }
        if (ePlayerView != null) {
            ePlayerView.onPause();
        }


        // The video surface is cleared before release, detaching the player from the GL view's
        // surface.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.stop();
            simpleExoPlayer.clearVideoSurface();
            simpleExoPlayer.release();
            simpleExoPlayer = null;
        }
        // An IllegalArgumentException from unregistering is ignored.
        if (saveProgressReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(saveProgressReceiver);
            } catch (IllegalArgumentException ex) {
            }
        }
        super.onDestroy();
    }

    /**
     * Player events with no effect on this screen; only state changes, errors and parameter
     * changes are handled above.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    /**
     * Queue job that runs one compress command. It is started on the main looper after a 500 ms
     * delay, and finish() is called when FFmpeg reports onFinish.
     */
    public class CompressRunnable extends AsyncRunnable {
        final String ffmpegCommand;
        public FFmpeg compressFFmpeg;

        public CompressRunnable(String tag, String ffmpegCommand) {
            super(tag);
            this.ffmpegCommand = ffmpegCommand;
        }

        @Override
        public void run() {
            super.run();
            Log.d("SAVEPROG", "CompressRunnable run");
            // Posting to the main looper makes FFmpeg.getInstance and execute run on the UI
            // thread, whichever thread runs the queue.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    compressFFmpeg = FFmpeg.getInstance(VideoPreviewActivityWithCameraSwitch.this);
                    try {
                        compressFFmpeg.execute(ffmpegCommand.trim().split(" "), new FFmpegExecuteResponseHandler() {
                            @Override
                            public void onSuccess(String s) {
                                Log.d(TAG, "SUCCESS");
                            }

                            @Override
                            public void onProgress(String s) {
                                Log.d(TAG, "PROGRESS " + s);
                                addErrorMessage(s);
                            }

                            @Override
                            public void onFailure(String s) {
                                Log.d(TAG, "FAILURE " + s);
                                isSuccessful = false;
                            }

                            @Override
                            public void onStart() {
                                Log.d(TAG, "START");
                            }

                            @Override
                            public void onFinish() {
                                Log.d(TAG, "FINISH");
                                // Failure handling matches ChangeAudioPitchRunnable: an error
                                // broadcast for the session, then finish() after 100 ms instead of
                                // at once.
                                sendErrorMessagesIfNecessary(ffmpegCommand);
                                if (!isSuccessful) sendErrorBroadcastMessage(sessionID);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, isSuccessful ? 0 : 100);
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
            // As in the pitch job, await() follows the posted FFmpeg call, and an already-running
            // FFmpeg leaves finish() uncalled.
            await();
        }
    }
}
