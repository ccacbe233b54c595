package com.lordavex.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.lordavex.R;
import com.lordavex.fragments.screens.BaseScreen;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;

/**
 * Login host of the classic flow. It opens on LoginFragment, and its fragments replace each other
 * in fragmentContainer. After a logout inside this screen, Navigator calls showFragments to start
 * over from the landing fragment.
 */
public class LoginActivity extends BaseActivity implements BaseScreen {

    public ViewGroup fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must be assigned before showFragments, which hands this container to the navigator.
        fragmentContainer = (ViewGroup) findViewById(R.id.fragmentContainer);

        if (savedInstanceState == null) {
            showFragments();
        }
    }

    public void showFragments() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SHOW LOGIN FRAGMENT", this);
        // Drops the email and sign-up screens stacked over the landing one, so Back cannot return
        // to them after a logout.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Navigator.getInstance().showFragmentBWithRetain(this, fragmentContainer, this);
    }

    @Override
    public String getCrashlyticsName() {
        return "LOGIN_ACTIVITY";
    }
}
