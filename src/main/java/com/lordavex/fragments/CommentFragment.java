/*
 * Shows a post's comments in a list and lets the user write a new one with @-mentions of other
 * users. On each edit a watcher looks at the word under the cursor. A word starting with "@"
 * starts a delayed user search, and the results appear in an embedded mention fragment. Picking a
 * user rewrites that word and records a MentionTag whose bold span marks it. The mentions list is
 * the state shared by the watcher, applyMention, updateSpans and sendComment. Sending appends a
 * local comment at once, posts the request, and later writes the returned id into that local
 * comment; comments load once when the fragment first becomes visible and again on
 * swipe-to-refresh.
 */
package com.lordavex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.CommentsAdapter;
import com.lordavex.adapters.SuggestedUserAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.Mention;
import com.lordavex.network.requestmodels.SendCommentRequest;
import com.lordavex.network.responsemodels.CommentResponse;
import com.lordavex.network.responsemodels.Owner;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.SearchUserResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.network.responsemodels.User;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CommentFragment extends BaseFragment implements
        View.OnClickListener,
        SearchSectionFragment.SuggestedUserClickListener,
        ScorpApi.CommentListener,
        ScorpApi.UserSearchListener {

    /**
     * The post whose comments are shown. It is set by newInstance or restored from saved state
     * under "Post", and must be non-null by onCreateView, which reads its privacy, id and owner.
     */
    private Post post;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView commentList;
    private RelativeLayout commentBox;
    private EditText commentInput;
    private Button sendButton;
    private CommentsAdapter commentAdapter;
    private LinearLayoutManager layoutManager;
    private FrameLayout userSearchLayout;
    private SearchSectionFragment mentionFragment;
    /**
     * Mentions picked for the current draft; replaced by a new empty list after each send and on
     * each view creation.
     */
    private List<MentionTag> mentions;
    private Handler handler;
    /**
     * Holds the pending search so that the next keystroke can cancel it through handler before
     * posting a new one.
     */
    private Runnable searchRunnable;
    private ProgressBar progressBar;
    private TextView failText;
    private BroadcastReceiver keyboardReceiver;

    /**
     * The post goes into a field, not into arguments, so after recreation it comes back only
     * through onSaveInstanceState and onCreate.
     */
    public static CommentFragment newInstance(Post post) {
        CommentFragment fragment2 = new CommentFragment();
        fragment2.post = post;
        return fragment2;
    }

    /**
     * Before an edit the watcher unmarks a mention the cursor sits in; after it, the watcher
     * updates the send button and schedules a search on the word under the cursor.
     */
    private TextWatcher mentionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            LogManager.getInstance().logCrash(getLogTag(), "BEFORE_TEXT_CHANGED", getContext());


            // Finds the word under the cursor by adding each word's length plus one for its space
            // until the sum passes the cursor. For "hi @al" with the cursor at 6, "hi" gives 3 and
            // "@al" gives 7, so cWord is "@al"; past the last word cWord stays "".
            int cursorPosition = commentInput.getSelectionStart();
            String[] Words = commentInput.getText().toString().split(" ");

            String cWord = "";

            int length = 0;
            for (String s1 : Words) {
                System.out.println(s1);
                length += s1.length() + 1;
                if (length > cursorPosition) {
                    cWord = s1;
                    break;
                }
            }


            // Editing inside a word that is already a mention drops its tag and bold span, so a
            // changed name is no longer sent as that mention.
            if (isUserMentioned(cWord) && cWord.startsWith("@")){


                LogManager.getInstance().logDebug("SEARCH_EDITTED_TEXT", cWord);

                MentionTag foundMention = null;

                for (MentionTag mentionTag : mentions) {
                    String username = cWord.trim().replace("@", "");
                    if (mentionTag.suggestedUser.user.username.equals(username)) {

                        foundMention = mentionTag;
                        break;
                    }
                }

                if (foundMention != null) {


                    commentInput.getText().removeSpan(foundMention.span);
                    mentions.remove(foundMention);
                    commentInput.removeTextChangedListener(mentionWatcher);
                    commentInput.addTextChangedListener(mentionWatcher);
                }
            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogManager.getInstance().logCrash(getLogTag(), "ON_TEXT_CHANGED", getContext());
        }

        @Override
        public void afterTextChanged(Editable s) {

            LogManager.getInstance().logCrash(getLogTag(), "AFTER_TEXT_CHANGED", getContext());

            // The trimmed text needs at least two characters: "a" keeps send disabled, "ab"
            // enables it.
            if (s.toString().trim().length() > 1) {
                setSendEnabled(true);

            } else {
                setSendEnabled(false);
            }

            try {

                LogManager.getInstance().logDebug("SEARCH_TEXT", s.toString());

                int cursorPosition = commentInput.getSelectionStart();
                String[] Words = commentInput.getText().toString().split(" ");

                String cWord = "";

                int length = 0;
                for (String s1 : Words) {
                    System.out.println(s1);
                    length += s1.length() + 1;
                    if (length > cursorPosition) {
                        cWord = s1;
                        break;
                    }
                }

                // Exceptions while finding the word are swallowed, so a bad cursor position never
                // breaks typing.
                scheduleSearch(cWord);


            } catch (Exception ignored) {
            }
        }
    };

    private void bindViews(View root) {
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeLayout);
        commentList = (RecyclerView) root.findViewById(R.id.recyclerView);
        commentBox = (RelativeLayout) root.findViewById(R.id.lytComment);
        commentInput = (EditText) root.findViewById(R.id.etComment);
        sendButton = (Button) root.findViewById(R.id.btnSend);
        userSearchLayout = (FrameLayout) root.findViewById(R.id.lytSearchUser);
        sendButton.setOnClickListener(this);
        progressBar = (ProgressBar) root.findViewById(R.id.prgs);
        failText = (TextView) root.findViewById(R.id.txOnFail);
    }

    @Override
    public void onClick(View view) {
        if (view == sendButton){
            sendComment();
        }
    }

    private void sendComment() {

        LogManager.getInstance().logCrash(getLogTag(), "SEND_COMMENT", getContext());

        // The adapter exists only after comments have loaded, so before that a tap on send does
        // nothing.
        if (commentAdapter != null) {

            // Sabit offseti düzenle
            for (int i = 0; i < mentions.size(); i++) {
                // indexOf takes the first occurrence, so a name typed twice points every tag at
                // its first position. A name no longer in the text drops its tag.
                int offset = commentInput.getText().toString().indexOf("@" + mentions.get(i).suggestedUser.user.username);
                if (offset == -1) {
                    mentions.remove(i--);
                    continue;
                }
                mentions.get(i).offset = offset;
            }

            // The local comment shows immediately, with the current user as owner and zero elapsed
            // time, before the server answers.
            CommentResponse.Comment tempComment = new CommentResponse.Comment();
            tempComment.content = commentInput.getText().toString().trim();
            tempComment.elapsed_time = 0;
            tempComment.owner = new Owner();
            tempComment.owner.followed = false;
            tempComment.owner.small_picture = Scorp.getInstance().getProfile(getContext()).small_picture;
            tempComment.owner.user = new User();
            tempComment.owner.user = Scorp.getInstance().getProfile(getContext()).user;
            tempComment.mentions = new ArrayList<>();

            // The local copy holds the trimmed text, so its offsets start where that text starts.
            int trimmedStart = commentInput.getText().toString().indexOf(tempComment.content);
            // Example: for "  hi @al " the trimmed content "hi @al" starts at 2, so a tag at
            // offset 5 shows at 3 in the local copy. The server request keeps 5, together with the
            // untrimmed text.
            for (MentionTag mentionTag : mentions) {
                CommentResponse.Mention m = new CommentResponse.Mention();
                m.length = mentionTag.length;
                m.offset = mentionTag.offset - trimmedStart;
                m.type = "user";
                m.text = "@" + mentionTag.suggestedUser.user.username;
                m.object = new CommentResponse.Object();
                m.object.user = mentionTag.suggestedUser.user;
                tempComment.mentions.add(m);
            }

            commentAdapter.comments.add(tempComment);
            commentAdapter.notifyDataSetChanged();
            commentList.smoothScrollToPosition(commentAdapter.getItemCount() - 1);
            // Must run before the input is cleared and mentions are reset, because it reads both
            // to build the request and takes the comment just added as the adapter's last.
            sendCommentToServer();
            commentInput.setText("");
            mentions = new ArrayList<>();
        }

    }

    private void sendCommentToServer() {

        LogManager.getInstance().logCrash(getLogTag(), "SEND_COMMENT_TO_SERVER", getContext());

        SendCommentRequest sendCommentRequest = new SendCommentRequest();
        // The server receives the untrimmed text, which matches the untrimmed tag offsets.
        sendCommentRequest.content = commentInput.getText().toString();
        sendCommentRequest.mentions = new ArrayList<>();
        for (MentionTag mentionTag : mentions) {
            Mention mention = new Mention();
            mention.id = "" + mentionTag.suggestedUser.user.id;
            mention.type = "user";
            mention.offset = mentionTag.offset;
            mention.length = mentionTag.length;
            sendCommentRequest.mentions.add(mention);
        }

        // Captured now because the reply arrives later, when other comments may already have been
        // added; only the success callback is handled.
        final CommentResponse.Comment sentComment = commentAdapter.comments.get(commentAdapter.comments.size() - 1);
        new ScorpApi().sendComment(getActivity(), sendCommentRequest, post.id, new ScorpApi.SendCommentListener() {
            @Override
            public void onCommentSent(JSONObject obj) {

                LogManager.getInstance().logCrash(getLogTag(), "SEND_COMMENT_TO_SERVER/SUCCESS", getContext());

                try {
                    JSONObject o = obj.getJSONObject("comment");
                    int commentId = o.getInt("id");
                    // The id is written to the local comment that was added for this send.
                    sentComment.id = commentId;
                    commentAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the host's floating buttons while the comment screen is in front; onPause shows
        // them again.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.floatingButtonContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.floatingButtonContainer.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Errors while unregistering are ignored, and the field is cleared so that a later call
        // does not unregister again.
        if (keyboardReceiver != null) {
            try {
                getActivity().unregisterReceiver(keyboardReceiver);
            } catch (Exception ignored) {
            }
            keyboardReceiver = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            post = (Post) savedInstanceState.get("Post");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comments, null);
        bindViews(root);
        LogManager.getInstance().logCrash(getLogTag(), "ON CREATE VIEW", getContext());

        // With commenting off, the hint shows the server's reason, and the input stays disabled
        // because onCommentsLoaded passes the same flag to setCommentable.
        if (!post.privacy.comment.on) commentInput.setHint(post.privacy.comment.reason);

        // The input starts disabled and is enabled only after a successful load, when the post
        // allows comments.
        setCommentable(false);
        setupListeners();
        mentions = new ArrayList<>();

        // Either this call or setUserVisibleHint starts the first load, whichever sees the
        // fragment visible first; the flag stops the second.
        if (getUserVisibleHint() && !mentionsInitialized) {
            mentionsInitialized = true;
            loadComments(false);
        }

        setupSwipeRefresh();

        // The mention search results live in a child fragment inside userSearchLayout, which calls
        // back onSuggestedUserClicked through listener.
        mentionFragment = SearchSectionFragment.newInstance(SearchSectionFragment.SearchType.TYPE_MENTION);
        mentionFragment.listener = this;

        Navigator.getInstance().replaceFragment(getContext(), mentionFragment, userSearchLayout, Navigator.FragmentAnimation.FADE_IN, false);

        userSearchLayout.setBackgroundColor(Color.WHITE);

        registerKeyboardReceiver();
        return root;
    }

    /**
     * True once the first comment load has started.
     */
    private boolean mentionsInitialized = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        LogManager.getInstance().logCrash(getLogTag(), "SET_USER_VISIBLE_HINT", getContext());

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {

                if (!mentionsInitialized) {
                    // Without a context the fragment is not attached yet, so the flag stays false
                    // and onCreateView does the load.
                    if (getContext() != null) {
                        loadComments(false);
                        mentionsInitialized = true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void registerKeyboardReceiver() {

        LogManager.getInstance().logCrash(getLogTag(), "REGISTER_RECEIVERS", getContext());

        keyboardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                LogManager.getInstance().logCrash(getLogTag(), "REGISTER_RECEIVERS/ON_RECEIVE", getContext());

                intent.getBooleanExtra("state", false);
            }
        };
        try {
            // Registered with Scorp.BROADCAST_PERMISSION, so only senders holding that permission
            // reach the receiver. Registration errors are ignored and leave the field set for
            // onDestroyView.
            getActivity().registerReceiver(keyboardReceiver, new IntentFilter("KEYBOARD_STATE_CHANGED"), Scorp.BROADCAST_PERMISSION, null);
        } catch (Exception ignored) {
        }
    }

    private void setupListeners() {
        commentInput.setCursorVisible(true);

        commentInput.addTextChangedListener(mentionWatcher);

        setSendEnabled(false);

        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the input scrolls to the last row, which relies on comments having
                // loaded.
                commentList.smoothScrollToPosition(commentAdapter.getItemCount() - 1);
            }
        });


        failText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failText.setVisibility(View.GONE);
                // A retry uses the full-screen loading state, not the swipe spinner.
                loadComments(false);
            }
        });
    }


    public boolean isUserMentioned(String username) {

        LogManager.getInstance().logCrash(getLogTag(), "IS_SEARCHED_USER_ALREADY_MENTIONED", getContext());

        boolean exists = false;
        for (MentionTag mentionTag : mentions) {
            String mentionedUsername = username.replace("@", "");
            if (mentionTag.suggestedUser.user.username.equals(mentionedUsername)) {
                exists = true;
                break;
            }
        }
        return exists;
    }


    private void scheduleSearch(final String query) {


        LogManager.getInstance().logCrash(getLogTag(), "SEARCH", getContext());

        // The suggestion panel hides on every edit and reappears only when a search returns users.
        userSearchLayout.setVisibility(View.GONE);

        // Debounces: each qualifying keystroke cancels the pending search and waits 500 ms, so
        // only the last word typed within that window is searched.
        if (query.startsWith("@") && !isUserMentioned(query)) {

            if (handler != null) {
                handler.removeCallbacks(searchRunnable);
            } else {
                handler = new Handler();
            }

            searchRunnable = new Runnable() {
                @Override
                public void run() {
                    // Replacing "@" with a space keeps the length, so "@" becomes " " and is not
                    // searched, while "@a" becomes " a" and is.
                    performSearch(query.replaceFirst("@", " "));
                }
            };

            handler.postDelayed(searchRunnable, 500);
        } else {
            try {
                userSearchLayout.setVisibility(View.GONE);

                if (handler != null) {
                    handler.removeCallbacks(searchRunnable);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void performSearch(String query) {

        LogManager.getInstance().logCrash(getLogTag(), "SEND_SEARCH " + query, getContext());

        // Queries of one character or less are skipped.
        if (query.length() > 1) {


            LogManager.getInstance().logDebug("SEARCH", query);


            new ScorpApi().searchUsers(getContext(), query, this);
        }
    }

    /**
     * A picked mention. offset is the index of its "@" in the input text, length counts the "@"
     * plus the username, and span is the bold style that updateSpans applies and beforeTextChanged
     * removes.
     */
    class MentionTag {
        SuggestedUser suggestedUser;
        int    offset;
        int    length;
        StyleSpan span;
    }

    /**
     * Colour, clickability and enabled state change together.
     */
    private void setSendEnabled(boolean sendEnabled) {
        if (sendEnabled) {
            sendButton.setTextColor(Color.WHITE);
            sendButton.setClickable(true);
            sendButton.setEnabled(true);
        } else {

            sendButton.setTextColor(Color.GRAY);
            sendButton.setClickable(false);
            sendButton.setEnabled(false);
        }
    }

    private void setupSwipeRefresh() {

        LogManager.getInstance().logCrash(getLogTag(), "SET_SWIPE_REFRESH", getContext());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                LogManager.getInstance().logCrash(getLogTag(), "SET_SWIPE_REFRESH/ON_REFRESH", getContext());

                refreshComments();
            }
        });
        refreshLayout.setEnabled(true);
    }

    private void refreshComments() {
        LogManager.getInstance().logCrash(getLogTag(), "REFRESH_COMMENTS", getContext());
        loadComments(true);
    }

    /**
     * refresh is true for swipe-to-refresh and keeps the list and comment box as they are;
     * otherwise the progress bar replaces the comment box until a result arrives.
     */
    private void loadComments(boolean refresh) {

        LogManager.getInstance().logCrash(getLogTag(), "GET_COMMENTS", getContext());

        new ScorpApi().getComments(getContext(), post.id, this);

        if (!refresh) {
            progressBar.setVisibility(View.VISIBLE);
            commentBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCommentsLoaded(CommentResponse response) {

        LogManager.getInstance().logCrash(getLogTag(), "COMMENT_SUCCESS", getContext());

        // The received list is reversed in place before it becomes the adapter's data.
        Collections.reverse(response.comments);
        commentList.setAdapter(null);
        // A new layout manager and adapter replace the old ones on every load, so a refresh
        // rebuilds the whole list from the server's comments and drops local copies.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(false);
        commentList.setLayoutManager(layoutManager);
        // The last argument tells the adapter whether the saved user owns the post.
        commentAdapter = new CommentsAdapter(response.comments, response, getContext(), post.owner.user.id == Scorp.getInstance().getSavedUserId(context));
        commentList.setAdapter(commentAdapter);
        onLoadComplete();
        setCommentable(post.privacy.comment.on);
        // The header row comes first, so the comment count is the position of the last row.
        commentList.scrollToPosition(response.comments.size());
        progressBar.setVisibility(View.GONE);

        commentBox.setVisibility(View.VISIBLE);
    }

    private void setCommentable(boolean b) {

        LogManager.getInstance().logCrash(getLogTag(), "SET_COMMENTABLE", getContext());
        commentInput.setEnabled(b);
    }

    void onLoadComplete() {
        LogManager.getInstance().logCrash(getLogTag(), "ON_ITEMS_LOAD_COMPLETE", getContext());
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCommentsFailed() {

        LogManager.getInstance().logCrash(getLogTag(), "COMMENT_FAILED", getContext());

        onLoadComplete();
        progressBar.setVisibility(View.GONE);
        // The comment box stays hidden and the fail text is shown; tapping it retries.
        commentBox.setVisibility(View.GONE);
        failText.setVisibility(View.VISIBLE);
    }

    @Override
    public void UserSearchSucceed(SearchUserResponse res) {

        LogManager.getInstance().logCrash(getLogTag(), "USER_SEARCH_SUCCESSED", getContext());

        // An empty result only sets the empty state, and userSearchLayout stays hidden as
        // scheduleSearch left it.
        if (res.users.size() == 0) {
            mentionFragment.showEmptyState();
        } else {
            SuggestedUserAdapter adapter = new SuggestedUserAdapter(getContext(), res.users, false);
            mentionFragment.showResults(adapter);
            userSearchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuggestedUserClicked(SuggestedUser suggestedUser) {

        LogManager.getInstance().logCrash(getLogTag(), "ON_MENTION_CLICKED", getContext());

        // The same word-under-cursor search as the watcher, but length is kept to find where the
        // word starts.
        int cursorPosition = commentInput.getSelectionStart();
        String[] Words = commentInput.getText().toString().split(" ");

        String cWord = "";

        int length = 0;
        for (String s : Words) {
            System.out.println(s);
            length += s.length() + 1;
            if (length > cursorPosition) {
                cWord = s;
                break;
            }
        }


        String text = commentInput.getText().toString();


        StringBuffer buffer = new StringBuffer(text);
        // Example: "hi @al" with the cursor at 6 leaves length 7 and cWord "@al". So start is 7 -
        // 3 - 1 = 3, and the text becomes "hi @alice ", with a trailing space that ends the
        // mention.
        int start = length - cWord.length() - 1;
        String nText = buffer.replace(start, start + cWord.length(), "@" + suggestedUser.user.username + " ").toString();

        applyMention(nText, suggestedUser);
        userSearchLayout.setVisibility(View.GONE);
    }


    private void applyMention(String nText, SuggestedUser suggestedUser) {

        LogManager.getInstance().logCrash(getLogTag(), "SET_SPANS", getContext());

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(nText);
        StyleSpan foregroundSpan = new StyleSpan(Typeface.BOLD);

        // lastIndexOf takes the final occurrence; updateSpans then recomputes each offset with
        // indexOf.
        int offset = nText.lastIndexOf("@" + suggestedUser.user.username);

        // Counts the "@" too, so "alice" gives 6.
        int length = suggestedUser.user.username.length() + 1;

        MentionTag tag = new MentionTag();
        tag.length = length;
        tag.offset = offset;
        tag.suggestedUser = suggestedUser;
        tag.span = foregroundSpan;
        mentions.add(tag);

        // The watcher is off while updateSpans calls setText, so the rewrite does not run its
        // callbacks; it is added back afterwards.
        commentInput.removeTextChangedListener(mentionWatcher);
        updateSpans(nText);
        commentInput.addTextChangedListener(mentionWatcher);

        commentInput.getSelectionEnd();
        // Puts the cursor at the end, after the inserted name and space.
        commentInput.setSelection(commentInput.getText().length());
    }

    public void updateSpans(String text) {

        LogManager.getInstance().logCrash(getLogTag(), "UPDATE_SPANS", getContext());

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text);

        // Offsets come from the first occurrence of each name, and a name no longer in the text
        // gets -1.
        for (int i = 0; i < mentions.size(); i++) {
            int offset = text.indexOf("@" + mentions.get(i).suggestedUser.user.username);
            mentions.get(i).offset = offset;
        }


        for (MentionTag tag : mentions) {
            try {

                // A bad offset makes setSpan throw, and the catch skips only that tag, so the rest
                // are still bolded.
                ssBuilder.setSpan(
                        tag.span, // Span to add
                        tag.offset, // Start of the span (inclusive)
                        tag.offset + tag.length, // End of the span (exclusive)
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Replacing the whole text with the spanned copy keeps the bold spans of all tags placed
        // above.
        commentInput.setText(ssBuilder);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (post != null) {
                // Saved under the same "Post" key that onCreate reads back.
                outState.putParcelable("Post", post);
            }
        }
    }

    @Override
    public String getLogTag() {
        return "COMMENTS_FRAGMENT";
    }
}
