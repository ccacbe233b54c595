/*
 * Hosts the friends fragment declared in its layout and tells it whether the screen came from
 * sign-up. Back presses are ignored, so the back button doesn't close this screen.
 */
package com.lordavex.activities;

import android.os.Bundle;

import com.lordavex.R;
import com.lordavex.fragments.FacebookFriendsFragment;

public class FacebookFriendsActivity extends BaseActivityWithProgress {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isSignUpMode = false;
        try {
            // A missing extras bundle throws here and is swallowed, which leaves sign-up mode
            // false.
            isSignUpMode = getIntent().getExtras().getBoolean("from_signup", false);
        } catch (Exception ignored) {
        }
        // The layout must be inflated before the fragment it declares can be found.
        setContentView(R.layout.activity_facebook_friends);
        ((FacebookFriendsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).setSignUpMode(isSignUpMode);
    }

    @Override
    public String getCrashlyticsName() {
        return "FACEBOOK FRIENDS_ACTIVITY";
    }

    @Override
    public void onBackPressed() {
    }
}
