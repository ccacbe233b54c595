/*
 * Shows a user's followers. It takes the user parcelable from the intent, asks the list fragment
 * declared in the layout to show that user's followers along with the toolbar, then sets the
 * toolbar title.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lordavex.R;
import com.lordavex.fragments.UserListFragment;
import com.lordavex.network.responsemodels.SuggestedUser;

public class FollowerActivity extends BaseActivityWithProgress {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        // The intent must carry extras; getExtras() is used without a check.
        SuggestedUser suggestedUser = getIntent().getExtras().getParcelable("user");
        UserListFragment f = ((UserListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment));
        // The toolbar title is set after showData has been called.
        f.showData(suggestedUser, UserListFragment.ListType.TYPE_FOLLOWERS, (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));
        ((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.toolbar_title_user_followers);
    }

    @Override
    public String getCrashlyticsName() {
        return "FOLLOWER_ACTIVITY";
    }

}
