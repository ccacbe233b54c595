package com.lordavex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.R;
import com.lordavex.fragments.screens.BaseScreen;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;

/**
 * Login host of the sign-up flow (the default of the signup-mode A/B test). It opens on
 * LoginFragment2, and its fragments replace each other in fragmentContainer. The backdrop behind
 * the landing screen is hidden by the email, sign-up and username screens.
 */
public class LoginActivityType1 extends BaseActivity implements BaseScreen {

    public ViewGroup fragmentContainer;
    private View videoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_type1);

        // Must be assigned before showFragments, which hands this container to the navigator.
        fragmentContainer = (ViewGroup) findViewById(R.id.fragmentContainer);
        videoLayout = findViewById(R.id.videoLayout);

        showFragments();
    }

    public void showFragments() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SHOW LOGIN FRAGMENT", this);
        Navigator.getInstance().showFragmentAWithRetain(this, fragmentContainer, this);
    }

    public void setVideoHidden(boolean hidden) {
        videoLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public String getCrashlyticsName() {
        return "LOGIN_ACTIVITY_TYPE1";
    }
}
