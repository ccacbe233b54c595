/*
 * Hosts the profile settings screen in a fragment container and swaps in the rules or content
 * screens when asked. Each swap logs a crash breadcrumb, and the toolbar log-out button is shown
 * only while the settings fragment is the one on display. Tapping log-out sends the user back to
 * login through Navigator.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.lordavex.R;
import com.lordavex.fragments.ContentFragment;
import com.lordavex.fragments.ProfileSettingsFragment;
import com.lordavex.fragments.RulesFragment;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;

public class SettingsActivity extends BaseActivityWithProgress implements View.OnClickListener {

    FrameLayout contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);

        contentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);

        // When recreated, the fragment manager already holds the displayed fragment, so the
        // settings fragment is added only on first creation.
        if (savedInstanceState == null) {
            showSettingsFragment();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.toolbar_title_profile_settings));

        View layout = findViewById(R.id.btnLogOut);
        layout.setOnClickListener(this);
    }

    public void showSettingsFragment() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "OPEN SETTINGS FRAGMENT", this);
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        // The settings screen passes false as the last replaceFragment argument, while the rules
        // and content screens pass true.
        Navigator.getInstance().replaceFragment(this, fragment, contentContainer, Navigator.FragmentAnimation.FADE_OUT, false);
        setLogoutVisible(true);
    }

    public void showRulesFragment() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "OPEN SETTINGS RULES", this);
        RulesFragment fragment = RulesFragment.newInstance();
        Navigator.getInstance().replaceFragment(this, fragment, contentContainer, Navigator.FragmentAnimation.FADE_OUT, true);
        // Log-out is hidden while the rules or content screen is shown; only showSettingsFragment
        // makes it visible again.
        setLogoutVisible(false);
    }
    public void showContentFragment() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "OPEN CONTENT FRAGMENT", this);
        ContentFragment fragment = ContentFragment.newInstance();
        Navigator.getInstance().replaceFragment(this, fragment, contentContainer, Navigator.FragmentAnimation.FADE_OUT, true);
        setLogoutVisible(false);
    }

    public void setLogoutVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.btnLogOut).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnLogOut).setVisibility(View.GONE);
        }
    }

    /**
     * The log-out button is the only view registered with this listener, so every click here means
     * log out. The breadcrumb is logged after returnToLogin is called.
     */
    @Override
    public void onClick(View v) {
        Navigator.getInstance().returnToLogin(this, false);
        LogManager.getInstance().logCrash(getCrashlyticsName(), "LOG OUT", this);
    }

    @Override
    public String getCrashlyticsName() {
        return "SETTINGS_ACTIVITY";
    }
}
