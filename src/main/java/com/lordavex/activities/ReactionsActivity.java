/*
 * Opens the reactions list for a post by passing the post and a from_like flag from the launch
 * extras to the layout's CommentLikesFragment. It also saves the post so it can be read back when
 * the activity is recreated.
 */
package com.lordavex.activities;

import android.os.Bundle;

import com.lordavex.R;
import com.lordavex.fragments.CommentLikesFragment;
import com.lordavex.network.responsemodels.Post;

public class ReactionsActivity extends BaseActivityWithProgress {

    Post post;

    private boolean fromLike;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reactions);

        // The launch extra key is post in lowercase, while the saved-state key is Post. The
        // fallback only works because onSaveInstanceState writes that second key.
        post = getIntent().getExtras().getParcelable("post");
        if (post == null) {
            post = savedInstanceState.getParcelable("Post");
        }

        // The flag is read again from the intent on each creation rather than saved, and it is
        // false when absent.
        fromLike = getIntent().getExtras().getBoolean("from_like");

        CommentLikesFragment comments = (CommentLikesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        comments.setPost(post, fromLike);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the post under Post so that onCreate can restore it if the intent no longer carries
     * it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putParcelable("Post", post);
        }
    }

    @Override
    public String getCrashlyticsName() {
        return "REACTIONS_ACTIVITY";
    }
}
