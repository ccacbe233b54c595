/*
 * Plays one post's video in a page hosted by PostActivity, shows the post's topic, owner, counts,
 * mentions and external audio over it, and handles like, follow, share, menu and record actions.
 * Playback starts only when the page is visible and the player is prepared. setUserVisibleHint,
 * onPrepared and onResume all go through startVideo, which also restarts a 300 ms poller that
 * counts one watch per loop. onCompletion seeks to 0 and onSeekComplete restarts playback, so the
 * video loops. Each way out of the page writes savedPosition and a leave method into the shared
 * Scorp singleton. Instances must come from newInstance, which sets post, hostContext and
 * position.
 */
package com.lordavex.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.ExternalSoundFeedActivity;
import com.lordavex.activities.LoginActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.activities.ReactionsActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.IncreaseWatchCountModel;
import com.lordavex.network.responsemodels.CommentResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.ShareInf;
import com.lordavex.network.responsemodels.ShareInfo;
import com.lordavex.utils.ABTestHelper;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.HomeWatcher;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VideoOpenLeaveMethodEnums;
import com.lordavex.views.BufferedVideoView;
import com.lordavex.views.CircleImageView;
import com.lordavex.views.ShareOptionsDialog;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The fragment is its own listener for ExoMedia player events (prepared, completion, seek
 * completion, buffering), for view clicks and for touches, so most callbacks below are reached
 * through `this` rather than through separate objects.
 */
@SuppressLint("ValidFragment")
public class VideoFragment extends BaseFragment implements TextureView.SurfaceTextureListener, View.OnClickListener,
        View.OnTouchListener, com.devbrackets.android.exomedia.listener.OnBufferUpdateListener,  com.devbrackets.android.exomedia.listener.OnCompletionListener, com.devbrackets.android.exomedia.listener.OnPreparedListener, com.devbrackets.android.exomedia.listener.OnSeekCompletionListener {
    /**
     * Variables
     */
    private boolean shareReturnPending;

    // Whether the current loop was counted
    boolean watchCounted = false;
    private boolean unusedFlag = false;

    /**
     * Starts at -1 so that the first increaseWatchCount makes it 0. likeOrUnlike sends 0 while it
     * is still -1, so the server never receives the -1 sentinel.
     */
    public int watchCount = -1;
    /**
     * Holds the player position in milliseconds at the moment the user left the page by some
     * action; -1 means no position is held, and onResume puts it back to -1 after returning from
     * sharing.
     */
    double savedPosition = -1;

    /**
     * Chooses which of the two children of informativePanel showInformative reveals.
     */
    public enum InformativeType {
        INFORMATIVE_SWIPE, INFORMATIVE_CREATE_POST
    }

    /**
     * Controls
     */
    private ViewGroup createPostInformative;
    private ViewGroup nextVideoInformative;
    /**
     * Set by stopVideo, onPause and onDestroy. onResume restarts playback only while it is true,
     * and onSeekComplete refuses to start the player while it is true, which is what keeps a
     * stopped page from restarting itself after stopVideo seeks to 0.
     */
    public boolean needsResume;
    private LinearLayout arrowsLayout;
    BufferedVideoView videoView;

    private ProgressBar loadingProgress;

    private View rootView;
    private Post post;
    @SuppressWarnings("unused")
    private TextView featuredLabel;
    private TextView likeCountText;
    private TextView commentCountText;
    private ImageView moreImage;
    /**
     * Set once showInformative has shown the swipe hint, so the 300 ms poller does not reveal it
     * again for this fragment instance.
     */
    private boolean swipeInformativeShown;
    private CardView externalAudioCard;

    /**
     * Vars
     */
    private int position = 0;
    /**
     * Supplied only by newInstance; it is cast to Activity, AppCompatActivity and MainActivity in
     * the close, record and profile handlers, so those handlers depend on it being the hosting
     * activity.
     */
    private Context hostContext;
    private GestureDetector gestureDetector;
    /**
     * Passed to ShareOptionsDialog when the share dialog is created.
     */
    private CallbackManager callbackManager;
    private ShareOptionsDialog shareDialog;
    /**
     * Recreated and registered on every onResume and unregistered on every onPause, so at most one
     * instance is registered at a time.
     */
    private BroadcastReceiver likeStateReceiver;
    /**
     * Built at the end of bindPostData; the more-options button shows it on tap.
     */
    private com.shehabic.droppy.DroppyMenuPopup moreMenu;
    /**
     * Watches for the home key between onResume and onPause so that leaving through home records
     * ENTER_BACKGROUND.
     */
    private HomeWatcher homeWatcher;
    private TextView scorpCekText;
    private Button downloadButton;
    private RelativeLayout profileContainer;
    private TextView descriptionText;
    private ViewGroup scorpCekButton;
    private TextView laterText;
    private ImageView closeImage;
    private RelativeLayout interactionsLayout;








    /**
     * Lifecycle handlers
     */
    public VideoFragment() {
    }

    /**
     * Looks up every overlay view in the inflated layout and wires the ones handled by onClick to
     * this fragment. It then adds the video view and the progress bar to videoLayout in that
     * order; RelativeLayout draws later children on top, so the spinner stays visible over the
     * video until onPrepared hides it.
     */
    private void bindViews(View view) {
        rootView = view;
        titleText = (TextView) view.findViewById(R.id.txHeader);
        shareCountText = (TextView) view.findViewById(R.id.txShareCount);
        viewCountLayout = (LinearLayout) view.findViewById(R.id.lytViewCount);
        viewCountText = (TextView) view.findViewById(R.id.txViewCount);
        likeButton = (RelativeLayout) view.findViewById(R.id.btnLike);
        likeIconLayout = (LinearLayout) view.findViewById(R.id.imgLike);
        likeIcon = (ImageView) view.findViewById(R.id.imgLikeIcon);
        recordButton = (RelativeLayout) view.findViewById(R.id.btnRecord);
        moreOptionsButton = (RelativeLayout) view.findViewById(R.id.btnMoreOptions);
        actionLayout = (LinearLayout) view.findViewById(R.id.linearLayout2);
        userAvatar = (CircleImageView) view.findViewById(R.id.imgUserProfile);
        userNameText = (TextView) view.findViewById(R.id.txUserName);
        followButton = (Button) view.findViewById(R.id.btnFollow);
        externalAudioCard = (CardView)view.findViewById(R.id.btnExternalAudio);
        videoLayout = (RelativeLayout) view.findViewById(R.id.videoLayout);

        this.likeButton.setOnClickListener(this);
        this.userAvatar.setOnClickListener(this);
        this.userNameText.setOnClickListener(this);
        this.followButton.setOnClickListener(this);
        // For posts with external audio, bindPostData replaces this listener with one that opens
        // the external audio screen.
        this.externalAudioCard.setOnClickListener(this);
        // A tap on the video area is handled in onClick as a close: it records CLOSE, stops
        // playback and finishes the host activity.
        this.videoLayout.setOnClickListener(this);

        this.moreImage = (ImageView) view.findViewById(R.id.imgMore);

        nextVideoInformative = (ViewGroup) view.findViewById(R.id.lytNextVideoInformative);
        createPostInformative = (ViewGroup) view.findViewById(R.id.lytCreatePostInformative);
        likeCountLayout = (LinearLayout) view.findViewById(R.id.lytLikeCount);
        likeCountIcon = (ImageView) view.findViewById(R.id.imgLikeCount);
        likeCountText = (TextView) view.findViewById(R.id.txLike);

        commentCountLayout = (LinearLayout) view.findViewById(R.id.lytCommentCount);
        commentCountIcon = (ImageView) view.findViewById(R.id.imgCommentCount);
        commentCountText = (TextView) view.findViewById(R.id.txCommentCount);

        featuredLabel = (TextView) view.findViewById(R.id.txFeatured);
        descriptionText = (TextView) view.findViewById(R.id.txDescription);
        scorpCekButton = (ViewGroup) view.findViewById(R.id.btnScorpCek);
        laterText = (TextView) view.findViewById(R.id.txLater);
        closeImage = (ImageView) view.findViewById(R.id.imgClose);
        topBar = view.findViewById(R.id.lytTop);
        informativePanel = (RelativeLayout) view.findViewById(R.id.lyt_informative);
        // onClick has no branch for the panel, so a tap on it is consumed with no effect instead
        // of reaching the video area behind it, which would close the page.
        informativePanel.setOnClickListener(this);
        arrowsLayout = (LinearLayout) view.findViewById(R.id.lyt_arrows);
        this.scorpCekText = (TextView)view.findViewById(R.id.txScorpCek);

        this.downloadButton = (Button)view.findViewById(R.id.buttonDownload);
        this.profileContainer = (RelativeLayout)view.findViewById(R.id.profileContainer);
        this.interactionsLayout = (RelativeLayout) view.findViewById(R.id.rctViewCount);

        // Both views are created in code rather than in the layout, and both need videoLayout, so
        // they must come after the lookups above.
        createVideoView();
        createProgressView();
    }

    /**
     * Creates a square progress bar sized by video_progress_size and centred in videoLayout;
     * onPrepared hides it once the video can play.
     */
    private void createProgressView() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "CREATE_PROGRESS_VIEW", getContext());

        this.loadingProgress = new ProgressBar(this.getContext());
        RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams((int) this.getResources().getDimension(R.dimen.video_progress_size), (int) this.getResources().getDimension(R.dimen.video_progress_size));
        progressLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.loadingProgress.setLayoutParams(progressLayout);

        this.videoLayout.addView(loadingProgress);
    }

    /**
     * CENTER_CROP scales the video to fill videoLayout in both directions, cropping whatever
     * overflows rather than showing bars.
     */
    private void createVideoView() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "CREATE_TEXTURE_VIEW", getContext());

        this.videoView = new BufferedVideoView(getContext());
        this.videoView.setScaleType(com.devbrackets.android.exomedia.core.video.scale.ScaleType.CENTER_CROP);
        this.videoLayout.addView(this.videoView);
    }

    /**
     * The host calls this as the page becomes current or leaves. Becoming visible starts playback;
     * becoming hidden records a leave method derived from how the feed was opened, sets
     * isFeedFinal to 1 and stops the video, which also rewinds it to 0. Both branches tolerate
     * being called before onCreateView because startVideo and stopVideo check videoView for null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "SET_USER_VISIBLE_HINT", getContext());

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            this.startVideo();
            // needsResume is cleared only when an activity is attached, so a hint arriving while
            // detached leaves the resume for onResume to handle.
            if (this.needsResume) {
                if (getActivity() != null) {
                    this.needsResume = false;
                }
            }
        } else {
            // mapOpenMethodToLeaveMethod turns the stored open method into the matching leave
            // method, so a swipe away is reported in terms of how the feed was entered.
            Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.mapOpenMethodToLeaveMethod(Scorp.getInstance().feedOpenMethod);
            Scorp.getInstance().isFeedFinal = 1;
            this.ignoreFlag(false);

            this.stopVideo();
        }
    }

    /**
     * Fields are assigned directly instead of through an arguments Bundle, so post, hostContext
     * and position live only in this object; a fragment created by the default constructor has
     * none of them.
     */
    @SuppressLint("ValidFragment")
    static public VideoFragment newInstance(Post post, Context hostContext, int position) {
        VideoFragment f = new VideoFragment();
        f.post = post;
        f.hostContext = hostContext;
        f.position = position;
        return f;
    }

    /**
     * Without a post there is nothing to show, so the user is sent to a login screen with the task
     * cleared and null is returned instead of a view. With a post, the order is fixed: views are
     * bound, post data is bound, then the player is given its URI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());

        super.onCreateView(inflater, container, savedInstanceState);
        if (this.post == null) {
            // The A/B helper decides which of the two login activities to open; both clear the top
            // of the stack and finish every activity in the task's affinity.
            if (ABTestHelper.getInstance().isSignupModeEnabled(getContext())) {
                Intent intent = new Intent(getContext(), LoginActivityType1.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finishAffinity();
            } else {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finishAffinity();
            }

            return null;
        }
        View view = inflater.inflate(R.layout.fragment_video, null);
        this.bindViews(view);
        // The informative panel starts hidden; showInformative is the only method here that
        // reveals it.
        this.informativePanel.setVisibility(View.GONE);

        // bindPostData reads views found by bindViews, and initVideoPlayer needs the video view
        // created there, so both must follow bindViews.
        this.bindPostData();
        this.initVideoPlayer();

        // A fresh Facebook callback manager per view; it is handed to the share dialog in
        // showShareInfo.
        callbackManager = CallbackManager.Factory.create();
        // VideoGestureListener turns a confirmed single tap into goBack and a double tap into a
        // forced like; events reach it through onTouch.
        this.gestureDetector = new GestureDetector(hostContext, new VideoGestureListener());

        /**
         * RESET the flag
         */
        Scorp.getInstance().isFeedFinal = 0;
        // VIDEO_END is the default leave method for a newly created page; every handler that takes
        // the user elsewhere overwrites it, and onSeekComplete may reset it here again.
        Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_VIDEO_END;

        return view;
    }

    /**
     * The x coordinate of the last ACTION_DOWN on the informative panel; drag offsets are measured
     * from it, not from the previous move event.
     */
    int touchStartX;

    /**
     * Drives the swipe hint by hand: down records the start x, up lets settleInformativePanel
     * decide between closing and snapping, and any other action drags the panel by the distance
     * moved left since the down.
     */
    private void initSwipeTouch() {
        this.informativePanel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchStartX = (int) event.getX();

                }  else if(event.getAction() == MotionEvent.ACTION_UP) {
                    settleInformativePanel();
                } else {
                    // The offset is positive when the finger is to the left of where it went down;
                    // for example, down at x 600 and a move at 450 gives 150.
                    dragInformativePanel((int) (touchStartX - event.getX()));
                }
                // Returning true claims every event, so the panel keeps receiving the whole
                // gesture.
                return true;
            }
        });
    }

    /**
     * Decides the outcome of a drag on the informative panel from its right margin and the screen
     * width. A drag past one fifth of the width slides the panel off to the left and closes it
     * when the animation ends; anything shorter animates it back.
     */
    private void settleInformativePanel() {
        WindowManager wm = (WindowManager) getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels, read from the default display of the activity's window manager.
        float width = size.x;


        FrameLayout.LayoutParams settledInformativeParams = (FrameLayout.LayoutParams) this.informativePanel.getLayoutParams();
        // For example, on a 1080 px screen the threshold is 216: a right margin of 300 slides the
        // panel to translationX -980 and then closes it, while a margin of 150 takes the else
        // branch.
        if (width / 5 <  settledInformativeParams.rightMargin) {
            // -width + 100 leaves 100 px of the panel on screen while it slides; closeInformative
            // runs from onAnimationEnd so the panel is hidden and paging is re-enabled only after
            // the slide finishes.
            this.informativePanel.animate().translationX(- width + 100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    closeInformative();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            // Animates translationX to the current right margin rather than to 0.
            this.informativePanel.animate().translationX(settledInformativeParams.rightMargin);
        }
    }

    /**
     * Moves the informative panel left by a drag of offsetX pixels, ignoring drags of zero or to
     * the right. The left margin shrinks and the right margin grows by the same amount, so the
     * panel's width stays the same. For example, margins 0 and 0 with an offset of 50 become -50
     * and 50.
     */
    public void dragInformativePanel(int offsetX) {
        if (offsetX > 0) {
            FrameLayout.LayoutParams currentLayoutParams = (FrameLayout.LayoutParams) this.informativePanel.getLayoutParams();
            // With a positive offset this branch applies only when rightMargin is already negative
            // by more than the offset; both margins are then put back to 0.
            if (currentLayoutParams.rightMargin + offsetX < 0) {
                currentLayoutParams.leftMargin = 0;
                currentLayoutParams.rightMargin = 0;
                this.informativePanel.setLayoutParams(currentLayoutParams);
            } else {
                // Margins are updated on the existing params object and reapplied with
                // setLayoutParams, which requests a new layout.
                currentLayoutParams.leftMargin = currentLayoutParams.leftMargin - offsetX;
                currentLayoutParams.rightMargin = currentLayoutParams.rightMargin + offsetX;
                this.informativePanel.setLayoutParams(currentLayoutParams);
            }
        }
    }

    /**
     * The listeners are set around setVideoURI, which begins preparing the video; onPrepared later
     * hides the spinner and calls startVideo, and onCompletion and onSeekComplete together make
     * the video loop.
     */
    private void initVideoPlayer() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "INIT_VIDEO_PLAYER", getContext());

        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnSeekCompletionListener(this);
        // post.video is both the stream played here and the file downloadVideo fetches for
        // sharing.
        this.videoView.setVideoURI(Uri.parse(post.video));
        this.videoView.setOnCompletionListener(this);
    }

    /**
     * The poller runs on a Handler created by startTimeObservation; both fields are nulled when it
     * is cancelled so that a new one can be started cleanly.
     */
    private Handler timeHandler;
    private Runnable timeObserverTask;

    /**
     * Polling interval in milliseconds; the watch is counted on the first tick that sees a
     * position above 0, so a loop is counted within about this long of starting.
     */
    private final int observeIntervalMs = 300;
    /**
     * Every call cancels any running poller first, so at most one task is scheduled per fragment.
     * The task reschedules itself unconditionally, so it keeps running, even while the page is
     * hidden, until onPause or the next call here removes it. It only does work on ticks where the
     * page is visible and the video view exists.
     */
    public void startTimeObservation() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "START_TIME_OBSERVATION", getContext());

        // The old task is removed before a new one is made; without this, each startVideo would
        // add another poller and watches would be counted several times per loop.
        if (this.timeHandler != null && this.timeObserverTask != null) {
            this.timeHandler.removeCallbacks(this.timeObserverTask);
            this.timeHandler = null;
            this.timeObserverTask = null;
        }
        this.timeObserverTask = new Runnable() {
            @Override
            public void run() {
                // getUserVisibleHint is checked on every tick because the task keeps running after
                // the page is swiped away.
                if (VideoFragment.this.getUserVisibleHint() && videoView != null) {
                    int ms = (int)videoView.getCurrentPosition();

                    // watchCounted is reset to false by startVideo and by onSeekComplete, so each
                    // play-through counts once. For example, a loop restart seeks to 0,
                    // onSeekComplete clears the flag, and the next tick with a position above 0
                    // counts again.
                    if (ms > 0 && !watchCounted) {
                        LogManager.getInstance().logDebug("TIMEOBSERVER", ms+"");
                        increaseWatchCount();
                        watchCounted = true;
                    }

                    // The swipe hint needs more than 700 ms of playback, a visible page, no
                    // earlier showing in this instance and Scorp's informative-screen value equal
                    // to 1; closeInformative sets that value to 0, which stops later pages from
                    // showing it.
                    if (ms > 700 && VideoFragment.this.getUserVisibleHint() && !swipeInformativeShown
                            && Scorp.getInstance().getInformativeScreen(getContext()) == 1) {
                        showInformative(InformativeType.INFORMATIVE_SWIPE);
                    }



                }
                // Posting through the field rather than a captured reference means the task
                // reschedules on whichever Handler the field holds at that moment.
                timeHandler.postDelayed(this, observeIntervalMs);
            }
        };
        // new Handler() binds to the looper of the calling thread, so the task runs on the thread
        // that started playback.
        this.timeHandler = new Handler();
        this.timeHandler.postDelayed(this.timeObserverTask, this.observeIntervalMs);
    }

    /**
     * Adds one watch locally and shows the new view count at once; no server response is awaited
     * here.
     */
    private void increaseWatchCount() {
        // The first call turns the initial -1 into 0, so after n counted loops watchCount is n -
        // 1.
        ++watchCount;

        // The model is filled only once, on the first counted loop, so vl, lc, l and om keep the
        // duration, count, position and open method from that moment; later calls leave it as it
        // is.
        if (this.watchCountModel == null) {
            this.watchCountModel = new IncreaseWatchCountModel();
            this.watchCountModel.vl = this.videoView.getDuration();
            this.watchCountModel.lc = watchCount;
            this.watchCountModel.l = this.position;
            this.watchCountModel.om = Scorp.getInstance().feedOpenMethod;
        }

        // The view count is changed on the shared Post object, so other screens holding the same
        // object see the new count too.
        ++this.post.view_count;
        this.viewCountText.setText(Utils.formatCompactNumber(this.post.view_count));
    }

    /**
     * Built lazily by increaseWatchCount on the first counted watch and null until then.
     */
    private IncreaseWatchCountModel watchCountModel;

    // Class Variables
    private RelativeLayout videoLayout;
    private LinearLayout viewCountLayout;
    private ImageView commentCountIcon;
    private LinearLayout commentCountLayout;
    private LinearLayout likeCountLayout;
    private ImageView likeCountIcon;
    private ImageView likeIcon;
    private LinearLayout likeIconLayout;
    private CircleImageView userAvatar;
    private TextView userNameText;
    private TextView shareCountText;
    private TextView viewCountText;
    private TextView titleText;
    private RelativeLayout likeButton;
    private RelativeLayout recordButton;
    private RelativeLayout moreOptionsButton;
    private LinearLayout actionLayout;
    private Button followButton;
    private View topBar;

    private RelativeLayout informativePanel;

    /**
     * Fills the overlay from post and wires every control that depends on it, then builds the more
     * menu. Parts run in order, and some later parts override earlier ones: the download-link
     * block at the end sets descriptionText visibility again, so its choice wins over the
     * description check. It needs bindViews to have run and post.topic to be non-null.
     */
    private void bindPostData() {
        try {
            // Any null link in this chain of settings throws and is caught, leaving the text from
            // the layout.
            this.scorpCekText.setText(Scorp.getInstance().getWelcomeResponse(getContext()).settings.extra_options.create_post_on_swipe.text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // post.topic is dereferenced without a check, so a post without a topic stops binding
        // here.
        titleText.setText(post.topic.title);

        // For example, a topic with post_count 12 shows "12" followed by a space and the sharing
        // string.
        shareCountText.setText(post.topic.post_count + " " + getResources().getString(R.string.sharing));
        viewCountText.setText(Utils.formatCompactNumber(this.post.view_count));

        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swallow taps on the top bar
            }
        });

        // The follow button ends up hidden when the owner is already followed, when the owner is
        // the signed-in user, or when there is no owner or user at all.
        if (post.owner != null && post.owner.user != null) {
            if (post.owner.followed == true) {
                this.followButton.setVisibility(View.GONE);
            }
            Log.d("OWNER", post.owner.toString());
            if (post.owner.user.id == Scorp.getInstance().getSavedUserId(hostContext)) {
                // user's own account
                followButton.setVisibility(View.GONE);
            }
        } else {
            this.followButton.setVisibility(View.GONE);
        }

        // With an owner, the avatar loads small_picture with profile_dummy as the error image;
        // without one, the avatar is hidden, the name shows the anonymous string and following is
        // not offered.
        if (post.owner != null && post.owner.user != null) {
            userNameText.setText(post.owner.user.username);
            if (post.owner != null && post.owner.user != null && post.owner.small_picture != null) {
                Picasso.with(hostContext).load(post.owner.small_picture).error(R.drawable.profile_dummy).into(userAvatar);
            } else {
                userAvatar.setImageResource(R.drawable.profile_dummy);
            }
        } else {
            this.userAvatar.setVisibility(View.GONE);
            userNameText.setVisibility(View.VISIBLE);
            userNameText.setText(getString(R.string.anonymus));
            this.followButton.setVisibility(View.GONE);
        }

        // Only a description with non-whitespace text gets spans and becomes visible here; a blank
        // one is hidden until the download-link block below decides again.
        if (this.post.description != null && !this.post.description.trim().equals("")) {
            this.descriptionText.setVisibility(View.VISIBLE);
            this.setDescriptionText();
        } else {
            this.descriptionText.setVisibility(View.GONE);
        }

        // moreMenu is assigned later in this method, but a tap can only arrive after binding has
        // finished, so the menu exists by then.
        this.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View theView) {
                moreMenu.show();

                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_PV_MORE_BUTTON_TAPPED, null);
            }
        });
        // Paints the like icon background from post.liked; the animated flag has no effect on the
        // result.
        this.decideLikeState(false);
        // The popup is anchored to moreImage and uses ids 10 (comments), 11 (share) and 12 (spam
        // or delete) to tell items apart in the click callback below.
        com.shehabic.droppy.DroppyMenuPopup.Builder menuBuilder = new com.shehabic.droppy.DroppyMenuPopup.Builder(hostContext, this.moreImage);
        menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuSeparator());
        try {
            menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(hostContext.getString(R.string.comments)).setId(10));
            // Share appears only when the post's privacy allows sharing; a null privacy or share
            // object just leaves it out.
            if (post.privacy != null && post.privacy.share != null && post.privacy.share.on) {
                menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(hostContext.getString(R.string.share_lowercase)).setId(11));
            }
            // A post with no owner throws a NullPointerException here; the catch below still adds
            // the spam item, so id 12 is always present. For example, an anonymous post gets
            // comments, share if allowed, and spam.
            if (post.owner.user.id != Scorp.getInstance().getSavedUserId(hostContext)) {
                menuBuilder.setXOffset((int) this.getResources().getDimension(R.dimen.droppy_offset)).addMenuItem(new com.shehabic.droppy.DroppyMenuItem(hostContext.getString(R.string.spam)).setId(12));
            } else {
                menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(hostContext.getString(R.string.delete)).setId(12));
            }
        } catch (Exception e) {
            // Reached after comments and possibly share were added, so the menu keeps those items
            // and gains spam.
            menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(hostContext.getString(R.string.spam)).setId(12));
        }
        // Keeps the button clickable so the listener set above fires.
        this.moreOptionsButton.setClickable(true);

        // Dispatches on the item id chosen above: 10 opens reactions, 11 fetches share data and
        // downloads the video, and 12 deletes the post for its owner or reports it for anyone
        // else.
        menuBuilder.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
            @Override
            public void call(View theView, int which) {
                switch (which) {
                    case 10:
                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Comment_Button_Tapped", null);

                        goToReactions(false);

                        break;
                    // share.on is checked again because the menu item was decided at bind time;
                    // when share is off, a tap on id 11 does nothing.
                    case 11:
                        if (post.privacy.share.on) {
                            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Share_Button_Tapped", null);

                            ScorpApi api = new ScorpApi();
                            // On success the flow goes: parse data, show hud, map to ShareInf,
                            // then downloadVideo, whose completion dismisses the hud and opens the
                            // share dialog.
                            api.sharePost(getContext(), post.id, new ScorpApi.GenericResponseListener() {

                                @Override
                                public void GenericResponseSuccess(String response) {
                                    try {
                                        JSONObject responseObject = new JSONObject(response);
                                        JSONObject dataObject = responseObject.getJSONObject("data");

                                        // The progress hud appears only after the response has a
                                        // "data" object. Any failure dismisses the hud and shows
                                        // an error toast.
                                        DialogManager.getInstance().showHud(getContext());

                                        ShareInf shareInf;

                                        Gson gson = new GsonBuilder().create();

                                        // Gson maps the data object's fields onto ShareInf by
                                        // name.
                                        shareInf = gson.fromJson(dataObject.toString(), ShareInf.class);

                                        downloadVideo(shareInf);
                                    } catch (Exception e) {
                                        DialogManager.getInstance().dismissHud();
                                        if (VideoFragment.this.isAdded()) {
                                            Toast.makeText(getActivity(), getString(R.string.error_warning), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void GenericResponseFailed() {
                                    DialogManager.getInstance().dismissHud();
                                }
                            });
                        }
                        break;
                    // Ownership is checked again at tap time against the saved user id, mirroring
                    // the menu's choice of delete or spam.
                    case 12:
                        if (post != null && post.owner != null && post.owner.user != null && post.owner.user.id == Scorp.getInstance().getSavedUserId(getContext())) {
                            ScorpApi api = new ScorpApi();
                            api.deletePost(hostContext, post.id, null);
                            // indexOf returns an int, so the remove(int) overload runs and removes
                            // by position from the shared feed list; the delete request is sent
                            // with no listener.
                            Scorp.getInstance().videoPosts.posts.remove(Scorp.getInstance().videoPosts.posts.indexOf(post));

                            // Closes the page after deleting, since the post it showed is gone
                            // from the feed.
                            goBack();
                        } else {
                            // Reporting leaves the page open and the post in the feed.
                            ScorpApi api = new ScorpApi();
                            api.reportPost(hostContext, post.id, null);
                        }
                        break;
                }
            }
        });

        // Same flow as recordButton below, except that analytics records the filter source and
        // requestRecorder receives true for both flags.
        this.scorpCekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is saved before the recorder opens so the page knows where it stood
                // when the user left it.
                savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Record_Button_Tapped", null);

                Bundle recordOpenParams = new Bundle();
                recordOpenParams.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_FILTER_KEY);
                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, recordOpenParams);
                // The cast assumes the hosting activity is a PostActivity.
                PostActivity activity = ((PostActivity) getActivity());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("current_item_position", position);
                // A child activity embedded in a parent activity must set its result on the
                // parent, so the item position reaches whoever started the feed either way.
                if (((Activity) hostContext).getParent() == null) {
                    ((Activity) hostContext).setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    ((Activity) hostContext).getParent().setResult(Activity.RESULT_OK, resultIntent);
                }

                // The post's topic is passed so the recorder creates a post in the same topic.
                activity.requestRecorder(post.topic, true, true, null);
            }
        });

        // Both the later text and the close icon end the hint through closeInformative, which
        // re-enables paging.
        this.laterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInformative();
            }
        });

        // Delegates to laterText so the two controls always share one handler.
        this.closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laterText.performClick();
            }
        });

        // Featured takes priority over favorited; a post that is neither hides the label.
        if (post.featured) {
            featuredLabel.setText(getString(R.string.news_feed_featured));
        } else if (post.favorited) {
            featuredLabel.setText(getString(R.string.news_feed_scorp_favorite));
        } else {
            featuredLabel.setVisibility(View.GONE);
        }
        // A count of zero hides the whole like count group; otherwise it shows the compact form.
        // likeOrUnlike later writes the plain number into the same text view.
        if (post.like_count == 0) {
            likeCountLayout.setVisibility(View.GONE);
            likeCountText.setVisibility(View.GONE);
            likeCountIcon.setVisibility(View.GONE);
        } else {
            likeCountLayout.setVisibility(View.VISIBLE);
            likeCountText.setVisibility(View.VISIBLE);
            likeCountIcon.setVisibility(View.VISIBLE);
            likeCountText.setText(Utils.formatCompactNumber(post.like_count));

        }
        // Same rule as the like count: zero hides all three views, any other value shows the
        // compact count.
        if (post.comment_count == 0) {
            commentCountLayout.setVisibility(View.GONE);
            commentCountText.setVisibility(View.GONE);
            commentCountIcon.setVisibility(View.GONE);
        } else {
            commentCountLayout.setVisibility(View.VISIBLE);
            commentCountText.setVisibility(View.VISIBLE);
            commentCountIcon.setVisibility(View.VISIBLE);
            commentCountText.setText(Utils.formatCompactNumber(post.comment_count));
        }

        // These three tap targets only record an analytics event.
        this.interactionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Interactions_Button_Tapped", null);
            }
        });

        this.likeCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Interactions_Button_Tapped", null);
            }
        });

        this.commentCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Interactions_Button_Tapped", null);
            }
        });

        // Same flow as scorpCekButton above, except that analytics records the post source and
        // requestRecorder receives false for both flags.
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Record_Button_Tapped", null);

                Bundle recordOpenParams = new Bundle();
                recordOpenParams.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_POST_KEY);
                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, recordOpenParams);
                PostActivity activity = ((PostActivity) getActivity());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("current_item_position", position);
                if (((Activity) hostContext).getParent() == null) {
                    ((Activity) hostContext).setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    ((Activity) hostContext).getParent().setResult(Activity.RESULT_OK, resultIntent);
                }

                // Both flags false, unlike the scorpCek path.
                activity.requestRecorder(post.topic, false, false, null);
            }
        });

        // Built only after all items and the click callback are added to the builder.
        moreMenu = menuBuilder.build();


        /* external audio */
        if (post.external_audio != null) {
            // For posts with external audio, the card spins, shows the sound's photo and opens the
            // sound screen on tap, and the sound title scrolls in a marquee.
            this.externalAudioCard.setVisibility(View.VISIBLE);

            // One full turn about the card's centre every 3000 ms, repeated indefinitely; the
            // linear interpolator keeps the speed constant.
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(3000);
            rotate.setRepeatCount(Animation.INFINITE);
            Interpolator linearInterpolator = AnimationUtils.loadInterpolator(getContext(), android.R.anim.linear_interpolator);
            rotate.setInterpolator(linearInterpolator);
            externalAudioCard.startAnimation(rotate);
            // Replaces the listener bindViews set, so taps on the card go straight to
            // openExternalAudio.
            externalAudioCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment.this.openExternalAudio();
                }
            });

            // The same placeholder drawable is used while loading and on error.
            Picasso.with(getContext()).load(post.external_audio.photo).error(R.drawable.ic_sound_video_placeholder).placeholder(R.drawable.ic_sound_video_placeholder).into((ImageView) rootView.findViewById(R.id.imgExternalAudio));

            LinearLayout soundLayout = (LinearLayout) this.rootView.findViewById(R.id.lnl_selected_sound);
            soundLayout.setVisibility(View.VISIBLE);

            final TextView titleText = (TextView) this.rootView.findViewById(R.id.txt_selected_sound);
            // A TextView marquee only scrolls while the view is selected or focused, so selecting
            // it starts the scrolling.
            titleText.setSelected(true);
            titleText.setHorizontalFadingEdgeEnabled(false);

            // For example, name "A" with description "B" shows "A - B"; a null or empty
            // description shows just "A".
            String description = (post.external_audio.description == null || post.external_audio.description.isEmpty()) ? "" : " - " + post.external_audio.description;

            titleText.setText(post.external_audio.name + description);
            // An empty listener makes the sound row consume taps so they do not fall through to
            // the views beneath.
            soundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Runs once, after the title's first layout, when its measured width is known.
            ViewTreeObserver vto = titleText.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so later layout passes do not shrink the
                    // width again.
                    titleText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = titleText.getMeasuredWidth();
                    titleText.setWidth(width - 1);

                    try {
                        // getDeclaredField finds only fields declared by the exact class it is
                        // asked, so this works only when the field is declared by the direct
                        // superclass of titleText's runtime class; otherwise the exception is
                        // printed and the marquee keeps its default mode.
                        Field mMarquee = titleText.getClass().getSuperclass().getDeclaredField("mMarqueeFadeMode");
                        mMarquee.setAccessible(true);
                        mMarquee.setInt(titleText, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }
        /* end of external audio */


        if (post.download_link != null && ! post.download_link.isEmpty()) {

            // A post with a download link shows a download button in place of the profile row and
            // the description, and a tap opens the link in any app that handles ACTION_VIEW.
            this.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_VIEW with the parsed link lets the system choose the app; when
                        // none exists the ActivityNotFoundException is caught and the tap does
                        // nothing.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(post.download_link));
                        startActivity(intent);
                    } catch (ActivityNotFoundException exc) {
                           // no app can open the link
                    }
                }
            });

            // This overrides the description visibility chosen earlier in this method.
            this.downloadButton.setVisibility(View.VISIBLE);
            this.profileContainer.setVisibility(View.GONE);
            this.descriptionText.setVisibility(View.GONE);
        } else {
            // Without a link the description is made visible here even when the earlier check hid
            // it for being blank.
            this.downloadButton.setVisibility(View.GONE);
            this.profileContainer.setVisibility(View.VISIBLE);
            this.descriptionText.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Records leaving to the audio screen and opens ExternalSoundFeedActivity with the post's
     * external audio as the "externalSound" extra.
     */
    private void openExternalAudio() {
        this.savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

        // AUDIO_DETAIL is not in onSeekComplete's keep list, so a later seek completion while the
        // page is visible turns it back to VIDEO_END.
        Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_AUDIO_DETAIL;
        Scorp.getInstance().isFeedFinal = 1;

        // putExtra has overloads only for Parcelable, Serializable and basic types, so
        // external_audio is passed through one of those.
        Intent marketIntent = new Intent(getContext(), ExternalSoundFeedActivity.class);
        marketIntent.putExtra("externalSound", this.post.external_audio);
        startActivity(marketIntent);
    }

    private void setDescriptionText() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "SET_DESCRIPTION_TEXT", getContext());

        String comment = this.post.description;
        // Built from the raw description; post.description was checked as non-blank before this is
        // called.
        SpannableString spanned = new SpannableString(comment);
        try {
            // A null mention list leaves the text with no spans.
            if (this.post.mentions != null) {
                for (final CommentResponse.Mention mention : this.post.mentions) {
                    MentionSpan myClickableSpan = new MentionSpan() {
                        @Override
                        public void onClick(View widget) {
                            savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

                            Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_DESC_PROFILE;
                            Scorp.getInstance().isFeedFinal = 1;

                        }

                        @Override
                        public void updateDrawState(TextPaint paint) {
                            super.updateDrawState(paint);
                            paint.setUnderlineText(false);
                            paint.setColor(Color.WHITE);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        }
                    };
                    // A null mention.object or user throws here, outside the inner try, so the
                    // outer catch abandons the remaining mentions while keeping spans already set.
                    myClickableSpan.userId = mention.object.user.id;
                    try {
                        // setSpan throws for a range outside the text or with end before start;
                        // the inner catch drops only that mention.
                        spanned.setSpan(myClickableSpan, mention.offset, mention.offset + mention.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
        }
        // The text is shown whether all, some or none of the spans were applied.
        this.descriptionText.setText(spanned);
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the mention
        // spans would draw but never receive clicks.
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A ClickableSpan that also carries the mentioned user's id. It is an abstract inner class, so
     * each use must supply onClick, and instances hold a reference to this fragment.
     */
    public abstract class MentionSpan extends ClickableSpan {

        /**
         * Copied from mention.object.user.id when the span is created.
         */
        public int userId;
    }

    /**
     * Shows the informative panel with exactly one child visible. Both kinds disable paging in
     * PostActivity and start the arrow animation. Only closeInformative enables paging again, so
     * the user cannot swipe pages until the hint is closed.
     */
    public void showInformative(InformativeType informativeType) {
        this.informativePanel.setVisibility(View.VISIBLE);
        this.nextVideoInformative.setVisibility(View.GONE);
        // Both children are hidden first so that a second call cannot leave two hints showing.
        this.createPostInformative.setVisibility(View.GONE);

        // The create-post hint also turns off PostActivity's static debugEnabled flag.
        if (informativeType == InformativeType.INFORMATIVE_CREATE_POST) {
            this.createPostInformative.setVisibility(View.VISIBLE);
            PostActivity context = (PostActivity) getContext();
            PostActivity.debugEnabled = false;

            scheduleInformativeSlide(false);
            ((PostActivity) getActivity()).disablePaging();
        } else if (informativeType == InformativeType.INFORMATIVE_SWIPE) {
            // Only the swipe hint gets the drag handler, and swipeInformativeShown stops the
            // poller from triggering it again.
            initSwipeTouch();
            ((PostActivity) getActivity()).disablePaging();
            scheduleInformativeSlide(false);
            this.swipeInformativeShown = true;
            this.nextVideoInformative.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the panel, re-enables paging and sets Scorp's informative-screen value to 0, which
     * makes the poller's check for 1 fail. Nothing happens when the fragment is detached, because
     * the activity cast and getContext need an attached fragment.
     */
    public void closeInformative() {
        if (this.isAdded()) {
            if (this.informativePanel != null) {
                this.informativePanel.setVisibility(View.GONE);
            }
            ((PostActivity) getActivity()).enablePaging();
            Scorp.getInstance().setInformativeScreen(getContext(), 0);
        }
    }


    /**
     * Downloads post.video to share.mp4 in the videos directory and opens the share dialog when it
     * completes. Every share writes the same file name, so a new download replaces the last one.
     * The hud shown by the share menu is dismissed on completion and on failure.
     */
    private void downloadVideo(final ShareInf shareInf) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "DOWNLOAD_VIDEO", getContext());

        // The share file comes from the same URL the player streams.
        Uri downloadUri = Uri.parse(this.post.video);
        File videosDirectory = new File(Utils.getInstance().getVideosDirectory(this.context));
        // mkdir creates only the last directory level, so the parent directories must already
        // exist.
        if (!videosDirectory.exists()) {
            videosDirectory.mkdir();
        }
        // The destination is built as a plain string path parsed into a Uri, matching the path
        // showShare reads back.
        Uri destinationUri = Uri.parse(Utils.getInstance().getVideosDirectory(this.context) + "/share.mp4");
        // High priority with the library's default retry policy; completion opens the share dialog
        // and failure shows an error toast only while the fragment is attached.
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri).addCustomHeader("Auth-Token", "YourTokenApiKey").setRetryPolicy(new DefaultRetryPolicy()).setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH).setDownloadListener(new DownloadStatusListener() {
            @Override
            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "DOWNLOAD_VIDEO/ON_PROGRESS", getContext());

                LogManager.getInstance().logDebug("DOWNLOAD", "PROGRESS");
            }

            @Override
            public void onDownloadComplete(int id) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "DOWNLOAD_VIDEO/ON_DOWNLOAD_COMPLETE", getContext());

                LogManager.getInstance().logDebug("DOWNLOAD", "COMPLETE");

                // The hud is dismissed before the dialog opens so the two do not overlap.
                DialogManager.getInstance().dismissHud();
                showShare(shareInf);
            }

            @Override
            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "DOWNLOAD_VIDEO/ON_DOWNLOAD_FAILED", getContext());

                LogManager.getInstance().logDebug("DOWNLOAD", "FAILED");
                // The toast needs an attached activity, hence the isAdded check.
                DialogManager.getInstance().dismissHud();
                if (VideoFragment.this.isAdded()) {

                    Toast.makeText(getActivity(), getString(R.string.error_warning), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A new download manager is created for every request.
        new ThinDownloadManager().add(downloadRequest);
    }


    /**
     * Records leaving to the interactions screen and opens ReactionsActivity with the post and a
     * from_like flag; the only caller here passes false.
     */
    private void goToReactions(boolean liked) {

        // INTERACTIONS is in onSeekComplete's keep list, so this leave method survives later seek
        // completions.
        Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_INTERACTIONS;
        Scorp.getInstance().isFeedFinal = 1;

        this.savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "GO_REACTIONS", getContext());

        Intent intent = new Intent(getActivity(), ReactionsActivity.class);
        // putExtra accepts the post only as a Parcelable or Serializable, so Post is one of those.
        intent.putExtra("post", post);
        intent.putExtra("from_like", liked);
        startActivity(intent);

    }

    /**
     * TextureView.SurfaceTextureListener methods
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_SURFACE_TEXTURE_AVAILABLE", getContext());
    }

    /**
     * Like the other SurfaceTextureListener callbacks here, this only writes a crash log entry.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_SURFACE_TEXTURE_SIZE_CHANGED", getContext());
    }

    /**
     * Logs only; nothing here stops or releases the player.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_SURFACE_TEXTURE_DESTROYED", getContext());

        // Returning false tells a TextureView not to release the SurfaceTexture itself.
        return false;
    }

    /**
     * Called for every frame drawn to a TextureView it listens to, so this log entry can be
     * written very often.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_SURFACE_TEXTURE_UPDATED", getContext());
    }

    /**
     * View.OnClickListener methods
     */
    @Override
    public void onClick(View view) {
        // Handles the views bindViews wired to this fragment: like toggles, avatar or name opens
        // the owner's profile, follow toggles following, and the video area closes the page.
        if (view == this.likeButton) {
            // The button stays disabled until the like or unlike callback re-enables it, which
            // stops a second tap from sending a second request meanwhile.
            this.likeButton.setEnabled(false);
            this.likeOrUnlike(false);
        } else if (view == this.userAvatar || view == this.userNameText) {
            // Anonymous posts have no profile to open, so taps on the name do nothing for them.
            if (post.owner != null && post.owner.user != null) {
                this.savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

                Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_OWNER_PROFILE;
                Scorp.getInstance().isFeedFinal = 1;


                AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_User_Tapped", null);

                this.openOwnerProfile(post.owner.user.id);
            }
        } else if (view == this.followButton) {
            // Following is flipped locally before any network call, so notifyFollowChanged reads
            // the new state.
            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Follow_Button_Tapped", null);

            if (post != null) {
                if (post.owner != null) {
                    // The follow state flips locally first and the UI reacts at once; the request
                    // is sent afterwards by callFollowApi.
                    post.owner.followed = !post.owner.followed;

                    // post.owner.user is dereferenced without a check on this path.
                    notifyFollowChanged(post.owner.user.id);
                    this.callFollowApi();
                    // The A/B helper decides whether following also takes the user to the owner's
                    // profile.
                    if (ABTestHelper.getInstance().shouldGoProfileAfterFollow(getContext())) {
                        this.openOwnerProfile(post.owner.user.id);
                    }
                }
            }
        } else if (view == this.videoLayout) {
            // The same close steps as goBack, except that finish is called on getContext instead
            // of hostContext and nothing is caught.
            Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_CLOSE;
            Scorp.getInstance().isFeedFinal = 1;


            this.savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

            // Stopping before finishing rewinds and pauses the player; needsResume is set first,
            // so the seek completion does not restart it.
            this.stopVideo();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("current_item_position", position);
            // The result carries current_item_position so the activity that opened the feed can
            // return to this item.
            if (((Activity) hostContext).getParent() == null) {
                ((Activity) hostContext).setResult(Activity.RESULT_OK, resultIntent);
            } else {
                ((Activity) hostContext).getParent().setResult(Activity.RESULT_OK, resultIntent);
            }

            ((AppCompatActivity) getContext()).finish();
        }
    }

    /**
     * Tells PostActivity about the new follow state for this user, then broadcasts
     * "like_state_changed" with the owner's id. Every registered VideoFragment, this one included,
     * hides its follow button when that id matches its own owner, whatever the new state is.
     */
    private void notifyFollowChanged(int userId) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "SET_ALL_ITEMS_FOR_FOLLOW", getContext());

        if (this.post.owner != null) {
            boolean followed = this.post.owner.followed;
            PostActivity postActivity = (PostActivity) getActivity();
            // The cast assumes the host is a PostActivity.
            postActivity.updateFollowerState(followed, userId);
            // The action name is the one registerReceivers filters on.
            Intent intent = new Intent("like_state_changed");
            intent.putExtra("user_id", post.owner.user.id);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Fades the follow button out and sends the follow request with the button passed along;
     * without an owner the button is simply hidden.
     */
    private void callFollowApi() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "FOLLOW_USER", getContext());

        // The fade starts before the request is sent, so the user sees the change at once.
        YoYo.with(Techniques.FadeOut).playOn(this.followButton);
        if (this.post != null && this.post.owner != null && this.post.owner.user != null) {
            ScorpApi api = new ScorpApi();
            // The feed key from getFeedParameter goes with the request.
            api.followUserWithView(getContext(), this.getFeedParameter(), this.post.owner.user.id, this.followButton);
        } else {
            this.followButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns PostActivity's feedKey, or -1 when the host is any other activity or there is none,
     * since instanceof is false for null.
     */
    public int getFeedParameter() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "GET_F_PARAMETER", getContext());

        // The like, unlike and follow requests all carry this value.
        if (getActivity() instanceof PostActivity) {
            return ((PostActivity) getActivity()).feedKey;
        }
        return -1;
    }


    /**
     * Toggles the like on post and the server. shouldForce is the double-tap path: it always plays
     * the heart and only ever likes, returning early when the post is already liked. The button
     * path toggles both ways and plays the heart only when going to liked. The like count and icon
     * change locally without waiting for the response.
     */
    private void likeOrUnlike(boolean shouldForce) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "LIKE_OR_UNLIKE_POST", getContext());

        // Double tap logs its own event and animates even when it then returns without changing
        // anything.
        if (shouldForce) {
            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Like_Double_Tapped", null);
            this.animateHeart();
            // A double tap on a liked post stops here, so a double tap never unlikes.
            if (post.liked) {
                return;
            }
        } else {
            // The button path animates only on the way to liked, never on unlike.
            AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, "PV_Like_Button_Tapped", null);
            if (!post.liked) {
                this.animateHeart();
            }
        }
        // The flag flips before decideLikeState so the icon shows the new state.
        post.liked = !post.liked;
        // Redraws the like icon background for the new value of post.liked.
        decideLikeState(true);
        if (post.liked) {
            ScorpApi api = new ScorpApi();
            // The request carries the feed key, this page's position, the open method, duration
            // and current position in milliseconds and the watch count, with 0 sent while
            // watchCount is still -1.
            api.likePost(getContext(), this.getFeedParameter(), this.position, Scorp.getInstance().feedOpenMethod, (int)this.videoView.getDuration(), this.watchCount != -1 ? this.watchCount : 0, (int)this.videoView.getCurrentPosition(), post.id, new ScorpApi.LikeOrUnLikeListener() {
                @Override
                public void onLikeChanged() {
                    likeButton.setEnabled(true);
                }
            });
            // Going from 0 likes to 1 shows the like count views that bindPostData hid for a zero
            // count.
            ++post.like_count;
            likeCountLayout.setVisibility(View.VISIBLE);
            likeCountText.setVisibility(View.VISIBLE);
            likeCountIcon.setVisibility(View.VISIBLE);
            // Written as plain digits, unlike the compact form bindPostData used; for example 1234
            // shows as "1234".
            likeCountText.setText("" + post.like_count);
        } else {
            ScorpApi api = new ScorpApi();
            api.unlikePost(getContext(), this.getFeedParameter(), this.position, Scorp.getInstance().feedOpenMethod, (int)this.videoView.getDuration(), this.watchCount != -1 ? this.watchCount : 0, (int)this.videoView.getCurrentPosition(), post.id, new ScorpApi.LikeOrUnLikeListener() {
                @Override
                public void onLikeChanged() {
                    likeButton.setEnabled(true);
                }
            });
            // Unliking from 1 to 0 leaves the count views visible and showing "0"; only
            // bindPostData hides them for zero.
            --post.like_count;
            likeCountText.setText("" + post.like_count);
        }
    }

    /**
     * Chooses the like icon background from post.liked: bg_like_icon when liked, bg_share_icon
     * otherwise.
     */
    private void decideLikeState(boolean animated) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "DECIDE_LIKE_STATE", getContext());

        if (post.liked) {
            likeIconLayout.setBackgroundResource(R.drawable.bg_like_icon);
        } else {
            likeIconLayout.setBackgroundResource(R.drawable.bg_share_icon);
        }
    }

    /**
     * Video prepared listener
     */
    @Override
    public void onPrepared() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_PREPARED", getContext());

        // The spinner is hidden first so it disappears even when startVideo decides not to play.
        this.loadingProgress.setVisibility(View.GONE);
        this.startVideo();
    }

    /**
     * Called from onPrepared, setUserVisibleHint and onResume. While the page is visible it always
     * restarts the poller, then starts the player only if it exists, is not already playing, the
     * host activity is attached and PostActivity does not report an ad open.
     */
    public void startVideo() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "START_VIDEO", getContext());

        // The cast assumes the host is a PostActivity; a detached fragment gives null here, which
        // blocks playback below.
        PostActivity activity = ((PostActivity) getActivity());
        // A hidden page neither polls nor plays.
        if (this.getUserVisibleHint()) {
            this.startTimeObservation();
            if (this.videoView != null) {
                // adOpen keeps the video silent while an ad covers the feed; the poller still
                // runs, but counts nothing until the position moves past 0.
                if (!this.videoView.isPlaying() && activity != null && !activity.adOpen) {
                    this.watchCounted = false;
                    this.videoView.start();
                }
            }
        }
    }

    /**
     * Rewinds to 0 and pauses. needsResume is set before the seek because the seek completes into
     * onSeekComplete, which must see it as true and not start the player again.
     */
    public void stopVideo() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "STOP_VIDEO", getContext());

        if (this.videoView != null) {
            // The flag is set before seekTo; after the seek completes, onSeekComplete finds it
            // true and leaves the player paused.
            this.needsResume = true;
            // Rewinding here means the next start plays from the beginning, not from where the
            // user left.
            this.videoView.seekTo(0);
            this.videoView.pause();
        }
    }

    /**
     * Marks a resume as pending, stops the video, unregisters the receiver and home watcher, and
     * cancels the poller, so nothing keeps running while the fragment is paused.
     */
    @Override
    public void onPause() {
        // Set before the stop as well, so any seek completion during teardown does not restart
        // playback.
        this.needsResume = true;
        super.onPause();

        this.stopVideo();

        // Pairs with registerReceivers in onResume.
        this.unregisterReceivers();

        // Removing the task and nulling both fields lets the next startTimeObservation create a
        // fresh poller.
        if (this.timeHandler != null && this.timeObserverTask != null) {
            this.timeHandler.removeCallbacks(this.timeObserverTask);
            this.timeHandler = null;
            this.timeObserverTask = null;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
     * prints it, so a pause without a prior resume does not crash here.
     */
    private void unregisterReceivers() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "UNREGISTER_RECEIVERS", getContext());

        // getActivity can be null after detaching; that NullPointerException lands in the same
        // catch.
        try {
            getActivity().unregisterReceiver(likeStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops the home-key watcher started in registerReceivers.
        if (this.homeWatcher != null) {
            this.homeWatcher.stopWatch();
        }
    }

    /**
     * Leaves the player stopped at position 0 with a resume marked pending when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Marks a resume as pending before stopping, as onPause does.
        this.needsResume = true;
        super.onPause();

        this.stopVideo();

        ignoreFlag(false);
    }

    /**
     * Registers the receivers, restarts playback if a resume is pending, and clears the share
     * state when the user comes back from the share dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered on every pause, so the pair stays balanced.
        this.registerReceivers();

        // needsResume starts false, so the first onResume does not start playback; that first
        // start comes from onPrepared or setUserVisibleHint instead.
        if (this.needsResume) {
            if (getActivity() != null) {
                this.startVideo();
                this.needsResume = false;
            }
        }

        // shareReturnPending is set when the share dialog opens, so the first resume after it
        // treats sharing as continuing this view: the saved position is dropped and VIDEO_END with
        // isFeedFinal 0 replaces the SHARE leave method.
        if (this.shareReturnPending) {
            this.savedPosition = -1;

            Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_VIDEO_END;
            Scorp.getInstance().isFeedFinal = 0;

            this.shareReturnPending = false;
        }

    }

    /**
     * Creates a fresh follow-state receiver and home watcher on each resume. The receiver is
     * registered with Scorp.BROADCAST_PERMISSION, so only broadcasts from senders holding that
     * permission are delivered.
     */
    private void registerReceivers() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "REGISTER_RECEIVERS", getContext());

        // Hides the follow button when the broadcast names this post's owner; the follow state
        // carried by notifyFollowChanged is not read.
        likeStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "REGISTER_RECEIVERS/ON_RECEIVE", getContext());

                Bundle bundle = intent.getExtras();
                // Bundle.getInt returns 0 when the key is absent, so a broadcast without user_id
                // matches only an owner with id 0.
                int userId = bundle.getInt("user_id");

                // The owner and user are null-checked because anonymous posts have neither.
                if (post.owner != null && post.owner.user != null && userId == post.owner.user.id) {
                    followButton.setVisibility(View.GONE);
                }
            }
        };
        // The filter uses the same action string notifyFollowChanged broadcasts.
        getActivity().registerReceiver(likeStateReceiver, new IntentFilter("like_state_changed"), Scorp.BROADCAST_PERMISSION, null);

        // A new watcher per resume; unregisterReceivers stops the previous one on pause.
        this.homeWatcher = new HomeWatcher(this.getContext());
        this.homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Pressing home counts as leaving to the background; this leave method is in
                // onSeekComplete's keep list.
                savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

                Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_ENTER_BACKGROUND;
                Scorp.getInstance().isFeedFinal = 1;
            }

            @Override
            public void onHomeLongPressed() {

            }
        });

        // Started last, after its listener is set.
        this.homeWatcher.startWatch();
    }

    /**
     * Video completion listener
     */
    @Override
    public void onCompletion() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_COMPLETION", getContext());

        // Rewinding only a visible page makes the video loop: the seek completes into
        // onSeekComplete, which starts it again. A hidden page is left at its end.
        if (this.getUserVisibleHint()) {
            this.videoView.seekTo(0);
        }
    }

    // Swipe informative slide
    public int arrowIndex = 3; // Start from right
    /**
     * Animates the row of arrows on the informative panel by marking one arrow grey per tick,
     * stepping right to left through arrowIndex. The chain stops once the panel is no longer
     * visible or the fragment is detached.
     */
    private void scheduleInformativeSlide(boolean extendDelay) {
        // 800 ms when the previous tick showed no grey arrow, 200 ms otherwise.
        long milis = extendDelay ? 800 : 200;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Checked on every tick, so closing the panel or detaching ends the animation.
                if (!isAdded() || informativePanel.getVisibility() != View.VISIBLE) {
                    return;
                }
                try {
                    // Each child of arrowsLayout must be a RelativeLayout whose first child is the
                    // arrow ImageView; any other layout throws and is caught.
                    for (int i = 0; i < arrowsLayout.getChildCount(); i++) {
                        RelativeLayout arrowLayout = (RelativeLayout) arrowsLayout.getChildAt(i);
                        if (arrowLayout == null) { throw new RuntimeException("WTF"); }

                        ImageView arrow = (ImageView) arrowLayout.getChildAt(0);
                        if (arrow == null) { throw new RuntimeException("WTF"); }
                        // An arrowIndex of -1 matches no child, so that tick shows every arrow
                        // plain.
                        if (i != arrowIndex) {
                            arrow.setImageResource(R.drawable.ic_combined_shape);
                        } else {
                            arrow.setImageResource(R.drawable.ic_combined_shape_grey);
                        }
                    }
                    // The next tick is scheduled only when the loop above finished, so an
                    // exception in it ends the chain. With four arrows the cycle is: grey at 3, 2,
                    // 1 and 0, 200 ms apart, then an all-plain tick at -1 that waits 800 ms before
                    // starting again at 3.
                    scheduleInformativeSlide(arrowIndex < 0);

                    // arrowIndex is decremented after scheduling, so the delay is decided by the
                    // value this tick displayed.
                    --arrowIndex;

                    // From -1 the decrement gives -2, which wraps back to 3.
                    if (arrowIndex < -1) {
                        arrowIndex = 3;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, milis);
    }

    /**
     * Runs after each seek the fragment makes: the loop rewind in onCompletion and the rewind in
     * stopVideo. On a visible page it re-arms the watch count, restarts playback when allowed, and
     * normalises the leave method.
     */
    @Override
    public void onSeekComplete() {
        PostActivity activity = ((PostActivity) getActivity());

        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_SEEK_COMPLETE", getContext());



        if (this.getUserVisibleHint()) {
            // A new play-through may be counted again by the poller.
            this.watchCounted = false;

            // videoView.start() is only called when no resume is pending and no ad is open. This keeps
            // a paused or covered page from restarting. activity must be a PostActivity here; a
            // null activity would throw.
            if (!this.needsResume && !activity.adOpen) {
                this.videoView.start();
            }

            // Only these seven explicit leave methods survive a seek completion; any other value,
            // such as AUDIO_DETAIL, DESC_PROFILE or whatever setUserVisibleHint mapped from the
            // open method, becomes VIDEO_END. For example, tapping a mention sets DESC_PROFILE,
            // and if the visible page then loops, the next seek completion reports VIDEO_END
            // instead.
            if (Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_INTERACTIONS &&
                    Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_RECORD &&
                    Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_TOPIC &&
                    Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_CLOSE &&
                    Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_OWNER_PROFILE &&
                    Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_ENTER_BACKGROUND &&
                    Scorp.getInstance().feedCloseMethod != VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_SHARE) {
                Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_VIDEO_END;
            }

            this.ignoreFlag(Scorp.getInstance().feedCloseMethod == VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_VIDEO_END);

        }
    }

    private void ignoreFlag(Boolean validFlag) {
    }

    /**
     * Logs the buffered percentage from 0 to 100 with the post id for debugging.
     */
    @Override
    public void onBufferingUpdate(@IntRange(from=0, to=100) int percent) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_BUFFERING_UPDATE", getContext());

        LogManager.getInstance().logDebug("PROGRESS_VIDEO", percent + " " + post.id);
    }

    /**
     * Plays the Landing animation on the heart image over the video, showing it when the animation
     * starts and hiding it again when it ends.
     */
    private void animateHeart() {

        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ANIMATE_HEART", getContext());

        // The heart image is looked up on each call instead of being kept in a field.
        final ImageView heart = (ImageView) rootView.findViewById(R.id.imgHeart);
        YoYo.with(Techniques.Landing).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "ANIMATE_HEART/ON_ANIMATION_START", getContext());

                // Made visible at the start so the heart appears only while the animation is
                // running.
                heart.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "ANIMATE_HEART/ON_ANIMATION_END", getContext());

                // Hidden at the end; cancellation leaves its visibility as it was.
                heart.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "ANIMATE_HEART/ON_ANIMATION_CANCEL", getContext());

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // LOG
                LogManager.getInstance().logCrash(getLogTag(), "ANIMATE_HEART/ON_ANIMATION_REPEAT", getContext());

            }
        }).playOn(heart);
    }

    /**
     * Builds the share payload from the five per-channel values of shareInf and the local file
     * downloadVideo wrote. Runs only for posts with an owner, because the dialog needs the owner's
     * username.
     */
    private void showShare(ShareInf shareInf) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "SHOW_SHARE", getContext());

        // With no owner nothing is shown, even though the download has already finished.
        if (this.post.owner != null && this.post.owner.user != null) {
            ShareInfo shareInfo = new ShareInfo(shareInf.whatsapp, shareInf.twitter, shareInf.facebook, shareInf.instagram, shareInf.other);
            Uri videoUri = Uri.fromFile(new File(Utils.getInstance().getVideosDirectory(this.context)+"/share.mp4"));
            shareInfo.setShareURI(videoUri);

            this.showShareInfo(shareInfo, this.post.owner.user.username, false);
        }
    }

    /**
     * Opens the share options dialog while an activity is attached. Marking shareReturnPending
     * makes the next onResume undo the leave state that onBeforeShare records.
     */
    public void showShareInfo(ShareInfo shareInfo, String userName, boolean isVungePlay) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "SHOW_SHARE_INFO", getContext());

        if (getActivity() != null) {
            // The callback manager from onCreateView goes to the dialog.
            shareDialog = new ShareOptionsDialog(getActivity(), shareInfo, userName, callbackManager);
            shareDialog.setCallback(new ShareOptionsDialog.ShareCallback() {
                @Override
                public void onBeforeShare() {
                    // Runs just before leaving for a share target, so SHARE and the position are
                    // recorded only when the user actually shares.
                    savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

                    Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_SHARE;
                    Scorp.getInstance().isFeedFinal = 1;
                }
            });

            // Set before the dialog shows, so the first resume after the dialog closes clears it.
            this.shareReturnPending = true;

            shareDialog.show();

        }
    }


    /**
     * Gesture Listener
     */
    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * onDown must return true, or GestureDetector drops the rest of the gesture and neither
         * tap callback below fires.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // LOG
            LogManager.getInstance().logCrash(getLogTag(), "GESTURE_LISTENER/ON_DOWN", getContext());

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // LOG
            LogManager.getInstance().logCrash(getLogTag(), "GESTURE_LISTENER/ON_SINGLE_TAP_UP", getContext());

            return super.onSingleTapUp(e);
        }

        /**
         * Fires only after the double-tap timeout passes without a second tap, so a double tap
         * never also triggers goBack.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // LOG
            LogManager.getInstance().logCrash(getLogTag(), "GESTURE_LISTENER/ON_SINGLE_TAP_CONFIRMED", getContext());

            // A single tap closes the page.
            goBack();

            return super.onSingleTapConfirmed(e);
        }

        /**
         * A double tap calls likeOrUnlike with force set, which likes the post or just replays the
         * heart if it is already liked.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // LOG
            LogManager.getInstance().logCrash(getLogTag(), "GESTURE_LISTENER/ON_DOUBLE_TAP", getContext());

            // Returning true marks the double tap as handled.
            likeOrUnlike(true);
            return true;
        }
    }

    /**
     * Records CLOSE as the leave method, saves the position, stops the video and returns
     * current_item_position before finishing. Any failure, such as hostContext not being an activity,
     * is swallowed.
     */
    public void goBack() {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "GO_BACK", getContext());

        // CLOSE is in onSeekComplete's keep list, so the rewind in stopVideo does not turn it back
        // to VIDEO_END.
        Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_CLOSE;
        Scorp.getInstance().isFeedFinal = 1;

        try {
            this.savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

            this.stopVideo();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("current_item_position", position);
            if (((Activity) hostContext).getParent() == null) {
                ((Activity) hostContext).setResult(Activity.RESULT_OK, resultIntent);
            } else {
                ((Activity) hostContext).getParent().setResult(Activity.RESULT_OK, resultIntent);
            }

            ((AppCompatActivity) hostContext).finish();
        } catch (Exception e) {

        }
    }

    /**
     * Hands every touch to the gesture detector and returns its result, so a tap reaches
     * VideoGestureListener only if onDown returned true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // LOG
        LogManager.getInstance().logCrash(getLogTag(), "ON_TOUCH", getContext());

        // gestureDetector is created in onCreateView, so this needs the view to exist.
        return this.gestureDetector.onTouchEvent(event);
    }

    private void openOwnerProfile(int ownerId) {
        this.savedPosition = videoView == null ? 0 : videoView.getCurrentPosition();

        Scorp.getInstance().feedCloseMethod = VideoOpenLeaveMethodEnums.VIDEO_LEAVE_METHOD_OWNER_PROFILE;
        Scorp.getInstance().isFeedFinal = 1;

        // Opens the profile inside MainActivity when hostContext is one. Any other host, or any
        // failure, falls back to ProfileActivity with the tooltip flag set.
        try {
            // The cast throws ClassCastException for any other host, which is what sends control
            // to the fallback below.
            NewProfileFragment newProfileFragment = NewProfileFragment.newInstance(ownerId);
            MainActivity mainActivity = (MainActivity) hostContext;
            mainActivity.showFragment(newProfileFragment,true);
        } catch (Exception e) {
            Intent profileIntent = new Intent(hostContext, ProfileActivity.class);
            profileIntent.putExtra("user_id", ownerId);
            profileIntent.putExtra("tooltip",true);
            hostContext.startActivity(profileIntent);
        }
    }

    /**
     * The tag passed with every crash log entry written by this class.
     */
    @Override
    public String getLogTag() {
        return "VIDEO_FRAGMENT";
    }
}
