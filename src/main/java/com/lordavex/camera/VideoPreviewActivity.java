/*
 * Plays back the just-recorded video in a loop and lets the user write a description with
 * @mentions before moving on to sharing. onCreate reads the rotation extra, binds the views, adds
 * a VideoPlayerView, wires the listeners and starts loading output.mp4; playback begins in
 * onPrepared and restarts on each completion. Typing in the description editor runs a TextWatcher
 * that finds the word under the cursor and, for @words, schedules a debounced user search whose
 * results fill a list. Picking a result rewrites the word as a bold mention tracked in mentions.
 * goSharePage turns the description, the anonymous switch, the headline and the mention offsets
 * into a SendPostRequest for VideoShareActivity.
 */
package com.lordavex.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.lordavex.R;
import com.lordavex.adapters.SuggestedUserAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.MentionPost;
import com.lordavex.network.requestmodels.SendPostRequest;
import com.lordavex.network.responsemodels.SearchUserResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.views.VideoPlayerView;

import java.util.ArrayList;
import java.util.Collections;

public class VideoPreviewActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener,View.OnClickListener, OnBufferUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, ScorpApi.UserSearchListener {

    /**
     * sendSearch needs the keyword, after its "@" becomes a space, to be longer than this, so at
     * least two characters must follow the "@".
     */
    private static final int SEARCH_REQUIRED_LEN = 2;
    private EditText etDescription;
    private RelativeLayout rootView;
    boolean visible;
    private int heightDifference, defaultheight;
    private ImageView btnClose;
    private boolean fromPause;
    private VideoPlayerView videoPlayer;
    private RelativeLayout videoLayout;
    private View lytBottom;
    private ImageView videoRecorderBtnRetake;
    private ImageView videoRecorderBtnContinue;
    private RelativeLayout lytDescription;
    private View btnOk;
    private SwitchCompat switchAnonymus;
    private EditText etDescriptionText;
    private TextView txHeadline;
    /**
     * Rotation extra from the launching intent; 270 together with camera mode 0 mirrors the video,
     * and the value is passed on to the share screen.
     */
    private int rotation;
    private ListView lstSearch;
    /**
     * Pending debounced search; search cancels it before posting a newer one, so only the last
     * keystroke within 500 ms reaches the server.
     */
    private Runnable searchRunnable;

    private Handler searchRequestHandler;
    /**
     * Mentions picked from the suggestion list, in selection order; the list must exist before the
     * editor receives any text, since the watcher iterates it.
     */
    private ArrayList<Mention> mentions;

    /**
     * Pairs a picked user with the bold span that marks them; updateSpans recomputes startIndex,
     * and length counts the "@" plus the username.
     */
    class Mention
    {
        SuggestedUser user;
        StyleSpan span;
        int startIndex,length;
    }
    /**
     * Watches the description editor: before each edit it drops a mention that is being edited,
     * and after each edit it searches the word under the cursor.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Finds the word containing the cursor: each word advances startIndex by its length
            // plus the separating space, and the first word whose end passes curPos wins. For "hi
            // @ab" with the cursor at 6, "hi" gives 3 and "@ab" gives 7, so "@ab" is chosen; a
            // cursor after a trailing space finds no word, because split drops trailing empty
            // strings.
            int curPos =  etDescriptionText.getSelectionStart();
            int startIndex = 0;
            String searchedWord = "";
            String[] words = etDescriptionText.getText().toString().split(" ");
            for (String word : words
                    ) {
                System.out.println( word);
                startIndex += word.length() + 1;

                if(startIndex > curPos) {
                    searchedWord = word;
                    break;
                }

            }
            // Editing inside an existing mention, for example deleting a letter of "@ab", unlinks
            // it: the span is removed and the mention forgotten, so it is neither bolded nor sent.
            if(isSearchedUserAllreadyMentioned(searchedWord) && searchedWord.startsWith("@")) {
                LogManager.getInstance().logDebug("SEARCH_EDITTED_TEXT",searchedWord);
                //remove spans to avoid overlapping
                Mention removing= null;
                for (Mention mention : mentions
                        ) {
                    if(mention.user.user.username.equals(searchedWord.trim().replace("@",""))) {
                        removing = mention;
                        break;
                    }

                }

                if(removing != null) {
                    etDescriptionText.getText().removeSpan(removing.span);
                    mentions.remove(removing);
                    etDescriptionText.removeTextChangedListener(textWatcher);
                    etDescriptionText.addTextChangedListener(textWatcher);
                }

            }
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        // Runs the same cursor-word scan on the edited text and hands the word to search, which
        // hides the list for anything that is not a new @word; exceptions raised here are
        // swallowed.
        public void afterTextChanged(Editable s) {
            try {
                LogManager.getInstance().logDebug("SEARCH_TEXT",s.toString());
                String searchedWord = "";
                int curPos =  etDescriptionText.getSelectionStart();
                int startIndex = 0;
                for (String word : etDescriptionText.getText().toString().split(" ")
                        ) {
                    System.out.println( word);
                    startIndex += word.length() + 1;

                    if(startIndex > curPos) {
                        searchedWord = word;
                        break;
                    }
                }
                search(searchedWord);
            } catch (Exception e) {

            }
        }

    };


    /**
     * Must run after rotation is read, because the horizontal mirror (scaleX -1) is applied only
     * when rotation is 270 and the client camera_mode is 0.
     */
    private void findViews() {
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        videoRecorderBtnRetake = (ImageView)findViewById(R.id.video_recorder_btn_retake);
        txHeadline = (TextView)findViewById(R.id.txHeadline);
        videoRecorderBtnContinue = (ImageView)findViewById(R.id.video_recorder_btn_continue);
        etDescription = (EditText)findViewById(R.id.etDescription);
        switchAnonymus = (SwitchCompat) findViewById(R.id.switch_anonymus);
        etDescriptionText = (EditText)findViewById(R.id.etDescriptionText);
        lytDescription = (RelativeLayout)findViewById(R.id.lytDescription);
        btnClose = (ImageView)findViewById(R.id.btnClose);
        lytBottom = findViewById(R.id.lytBottom);
        lstSearch = (ListView)findViewById(R.id.lstUserSearch);
        btnOk = findViewById(R.id.button2);
        if(rotation == 270 && Scorp.getInstance().getClientVariables(this).camera_mode == 0)
            videoLayout.setScaleX(-1);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(VideoPreviewActivity.this, AnalyticsHelper.LogDestination.FIREBASE, "RC_Preview_Open",null);
        // requestWindowFeature has to come before setContentView, and the later steps depend on
        // each other: findViews binds videoLayout for createTextureView, which builds the player
        // that initVideoPlayer configures.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_preview);
        // getExtras() must be non-null here; a missing rotation key reads as 0.
        rotation = getIntent().getExtras().getInt("rotation");
        findViews();
        createTextureView();
        initViews();
        setTItle();
        mentions = new ArrayList<>();
        initVideoPlayer();

    }

    /**
     * Requires a Topic parcelable under selected_headline in the extras.
     */
    private void setTItle() {
        // set title
        Topic selectedHeadline = getIntent().getExtras().getParcelable("selected_headline");
        txHeadline.setText(selectedHeadline.title);
    }

    private void initViews() {
        videoRecorderBtnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etDescriptionText.addTextChangedListener(textWatcher);

        videoRecorderBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSharePage();

            }
        });

        // Tapping a suggestion turns the word under the cursor into that user's mention.
        lstSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SuggestedUser user  = (SuggestedUser)parent.getItemAtPosition(position);
                mentionClicked(user);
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

        // Returns false so the editor's default action handling still runs; only the release of a
        // hardware back key closes the editor here.
        etDescriptionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for soft keyboard editor actions
                if(event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        hideDescriptionPage();

                    }

                }
                return false;
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDescriptionPage();

            }
        });
        // Suggestions stack from the bottom; UserSearchSucceed reverses the results so the top
        // match lands on the bottom row.
        lstSearch.setStackFromBottom(true);

    }

    private void mentionClicked(SuggestedUser user) {
        // Locates the word under the cursor the same way the watcher does, also keeping wordStart
        // as the word's end minus its length minus the space. With "hi @ab" and the cursor at 6,
        // startIndex 7 gives wordStart 3, and picking abby yields "hi @abby ". If no word is
        // found, wordStart stays at the cursor and the mention is inserted there.
        int curPos =  etDescriptionText.getSelectionStart();
        int startIndex = 0;
        int wordStart = curPos;
        String searchedWord = "";
        String[] words = etDescriptionText.getText().toString().split(" ");
        for (String word : words
                ) {
            System.out.println( word);
            startIndex += word.length() + 1;

            if(startIndex > curPos) {
                searchedWord = word;
                wordStart = startIndex - word.length() - 1;
                break;
            }

        }
        String before =  etDescriptionText.getText().toString();
        // Only the typed word at the cursor is substituted. The trailing space lets typing
        // continue after the mention.
        String after = before.substring(0, wordStart) + "@" + user.user.username + " " + before.substring(wordStart + searchedWord.length());
        setSpans(after,user);
        lstSearch.setVisibility(View.GONE);

    }
    /**
     * Registers a new bold mention and re-renders the editor; the lastIndexOf position is
     * provisional, because updateSpans recomputes every mention's index from the new text.
     */
    private void setSpans(String str,SuggestedUser user) {
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);


        int startIndex = str.lastIndexOf("@"+user.user.username);

        // Counts the "@", so for abby the span covers 5 characters.
        int length = "@".length() + user.user.username.length();

        Mention mention = new Mention();
        mention.length = length;
        mention.startIndex = startIndex;
        mention.user = user;
        mention.span = boldSpan;

        mentions.add(mention);


        // The watcher is detached while setText runs, so rebuilding the text neither re-triggers a
        // search nor unlinks the mention just added; the cursor then moves to the end.
        etDescriptionText.removeTextChangedListener(textWatcher);
        updateSpans(str);
        etDescriptionText.addTextChangedListener(textWatcher);
        etDescriptionText.setSelection(etDescriptionText.getText().length());


    }
    /**
     * Rebuilds the editor text from a plain string, so every span is reattached from mentions,
     * with each Mention's own StyleSpan object reused on the new builder.
     */
    public void updateSpans(String str) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(str);
        //update indexes
        for(int i =0 ; i< mentions.size() ;i++){
            // findMention prefers an occurrence that ends the word. A name that is no longer in the
            // text gives -1, and setSpan then throws, which is caught below and leaves that mention
            // without bold.
            int startIndex = Utils.getInstance().findMention(str, "@" + mentions.get(i).user.user.username);
            mentions.get(i).startIndex = startIndex;

        }
        //apply bold span to each mention in the text
        for (Mention mention : mentions
                ) {
            try {
                spannable.setSpan(mention.span,mention.startIndex,mention.startIndex + mention.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // setText replaces the whole content, so callers detach textWatcher first, as setSpans
        // does.
        etDescriptionText.setText(spannable);
    }
    /**
     * Closes the editor: hides the keyboard and the panel, copies the editor text into
     * etDescription as a plain string, and shows the playback controls again.
     */
    private void hideDescriptionPage() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etDescriptionText.getWindowToken(), 0);
        lytDescription.setVisibility(View.GONE);
        etDescription.setText(etDescriptionText.getText().toString());
        videoRecorderBtnRetake.setVisibility(View.VISIBLE);
        videoRecorderBtnContinue.setVisibility(View.VISIBLE);
        txHeadline.setVisibility(View.VISIBLE);
        lytBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the editor over the preview, focusing it and requesting the keyboard, and hides the
     * retake, continue, headline and bottom controls.
     */
    private void showDescriptionPage() {
        lytDescription.setVisibility(View.VISIBLE);
        etDescriptionText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etDescriptionText, InputMethodManager.SHOW_IMPLICIT);
        videoRecorderBtnRetake.setVisibility(View.GONE);
        videoRecorderBtnContinue.setVisibility(View.GONE);
        txHeadline.setVisibility(View.GONE);
        videoPlayer.getPreviewImageView();
        lytBottom.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onBackPressed() {
        // Back closes an open description editor instead of leaving the activity.
        if(lytDescription.getVisibility() == View.VISIBLE)
            hideDescriptionPage();
        else
        super.onBackPressed();
    }

    /**
     * Collects everything the share screen needs; the description comes from etDescription, which
     * is only updated when the editor closes.
     */
    private void goSharePage() {
        Intent intent = new Intent(VideoPreviewActivity.this, VideoShareActivity.class);
        // The player's duration is cast to int.
        intent.putExtra("video_length",(int) videoPlayer.getDuration());
        intent.putExtra("previewWidth",getIntent().getExtras().getInt("previewWidth"));
        intent.putExtra("previewHeight",getIntent().getExtras().getInt("previewHeight"));
        Topic selectedHeadline = getIntent().getExtras().getParcelable("selected_headline");

            SendPostRequest req = new SendPostRequest();
            // The anonymous switch is sent as 1 when checked and 0 otherwise.
            if(switchAnonymus.isChecked())
                req.anonymous = 1;
            else    req.anonymous = 0;
            req.description = etDescription.getText().toString();
            req.topic_title = selectedHeadline.title;
            req.topic_id = selectedHeadline.id;
            req.mentions = new ArrayList<>();
            for (Mention mention : mentions
                 ) {
            MentionPost mn = new MentionPost();
            mn.id = mention.user.user.id;
            mn.length = mention.length;
            // Each offset is read from where the mention's span currently sits in the editor,
            // while length includes the leading "@".
            mn.offset = etDescriptionText.getText().getSpanStart(mention.span);
            mn.type = "user";
            req.mentions.add(mn);
        }
        intent.putExtra("request_json",req);
        intent.putExtra("rotation",rotation);
        // True only when the extra is present and set to true; absent extras give false.
        intent.putExtra("fromCreatePostFilter",getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromCreatePostFilter") && getIntent().getExtras().getBoolean("fromCreatePostFilter"));
        startActivity(intent);
    }


    /**
     * Plays output.mp4 from the app's video directory; this activity receives all player
     * callbacks, and playback starts from onPrepared.
     */
    private void initVideoPlayer() {
        videoPlayer.setOnPreparedListener(this);
        String videoFilePath = Utils.getInstance().getVideoDirectory(this) + "/output.mp4";
        videoPlayer.setVideoPath(videoFilePath);
        videoPlayer.setOnCompletionListener(this);
        videoPlayer.setOnBufferUpdateListener(this);
        videoPlayer.setOnErrorListener(this);
    }

    private void createTextureView() {
        // The player is created in code and added to videoLayout, so findViews must have run
        // first; CENTER_CROP fills the layout by cropping the video.
        videoPlayer = new VideoPlayerView(this);
        videoPlayer.setScaleType(com.devbrackets.android.exomedia.core.video.scale.ScaleType.CENTER_CROP);
        videoLayout.addView(videoPlayer);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPrepared() {
        startVideo();
    }

    /**
     * Guards against a null player and against starting playback twice.
     */
    public void startVideo() {
        if (videoPlayer != null && !videoPlayer.isPlaying()) {
            videoPlayer.start();
        }
    }

    /**
     * Rewinds to 0 and stops; onResume calls startVideo only after a pause.
     */
    public void stopVideo() {
        if(videoPlayer != null){
            videoPlayer.seekTo(0);
            videoPlayer.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        // fromPause tells onResume that it follows a pause, not the first start, where onPrepared
        // starts playback instead.
        fromPause = true;
        super.onPause();
        stopVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fromPause){
            startVideo();
            fromPause = false;
        }
    }

    @Override
    public void onCompletion() {
        // Loops the preview by restarting it at every end.
        videoPlayer.restart();
    }

    @Override
    public void onBufferingUpdate(@IntRange(from = 0L, to = 100L) int percent) {

    }

    @Override
    public boolean onError(Exception e) {
        return false;
    }
    private void search(final String searchKeyword) {
        // hide search list until new results arrive
        lstSearch.setVisibility(View.GONE);

        if (searchKeyword.startsWith("@") && !isSearchedUserAllreadyMentioned(searchKeyword)) {

            if (searchRequestHandler != null) {
                searchRequestHandler.removeCallbacks(searchRunnable);

            } else {
                searchRequestHandler = new Handler();
            }
            searchRunnable = new Runnable() {
                @Override
                public void run() {
                    // The first "@" becomes a space, so "@ab" is sent as " ab".
                    sendSearch((searchKeyword.replaceFirst("@"," ")));

                }
            };
            searchRequestHandler.postDelayed(searchRunnable, 500);
        } else {
            try{
            lstSearch.setVisibility(View.GONE);
            if (searchRequestHandler != null) {
                searchRequestHandler.removeCallbacks(searchRunnable);
            }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void UserSearchSucceed(SearchUserResponse response) {
        // An empty result leaves the list hidden, since search already hid it.
        if (response.users.size() != 0) {
            // Reversal pairs with setStackFromBottom, so the top match sits on the bottom row.
            Collections.reverse(response.users);
            SuggestedUserAdapter adapter = new SuggestedUserAdapter(this,response.users,true);
            lstSearch.setAdapter(adapter);
            lstSearch.setVisibility(View.VISIBLE);

        }
    }

    public void UserSearchFailed() {

    }
    /**
     * Compares each mentioned username with the word stripped of every "@", and returns true on
     * the first match.
     */
    public boolean isSearchedUserAllreadyMentioned(String searchedWord) {
        boolean flag = false;
        for (Mention mention : mentions
                ) {
            if(mention.user.user.username.equals(searchedWord.replace("@","")) ) {
                flag = true;
                break;
            }

        }

        return flag;

    }
    private void sendSearch( String searchedWord) {
        // " ab" has length 3 and is sent; " a" has length 2 and is not.
        if(searchedWord.length() > SEARCH_REQUIRED_LEN) {
            LogManager.getInstance().logDebug("SEARCH", searchedWord);
            ScorpApi api = new ScorpApi();
            api.searchUsers(this, searchedWord, this);
        }

    }
}
