/*
 * Works like the followers screen with the same layout and fragment. It passes the followings list
 * type and title, so the list shows the users this user follows.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lordavex.R;
import com.lordavex.fragments.UserListFragment;
import com.lordavex.network.responsemodels.SuggestedUser;

public class FollowingsActivity extends BaseActivityWithProgress {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        // The intent must carry extras holding "user"; getExtras() is used without a check.
        SuggestedUser suggestedUser = getIntent().getExtras().getParcelable("user");
        ((UserListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).showData(suggestedUser, UserListFragment.ListType.TYPE_FOLLOWINGS, (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));
        ((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.toolbar_title_user_following);
    }

    @Override
    public String getCrashlyticsName() {
        return "FOLLOWINGS_ACTIVITY";
    }
}
