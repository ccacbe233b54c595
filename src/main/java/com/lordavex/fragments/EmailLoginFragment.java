/*
 * Collects an email and password, checks both for blank input, and sends them to
 * ScorpApi.loginUser with this fragment as the listener. onCreateView inflates and pads the
 * layout, logs an open event and wires the views. Clicks route through onClick either to back
 * navigation or to attemptLogin. The API answers through onLoginSuccess, which hands control to
 * Navigator.start, or through onLoginFailed, which dismisses the HUD shown before the request. The
 * forgot-password link swaps ForgotUsernameFragment into the host LoginActivity's container.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.LoginActivity;
import com.lordavex.fragments.screens.HomeScreen;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.LoginRequest;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Utils;

/**
 * Implements ScorpApi.LoginListener itself, so the instance that starts a login also receives its
 * result callbacks.
 */
public class EmailLoginFragment extends BaseFragment implements View.OnClickListener, ScorpApi.LoginListener {
    private ImageView welcomeIcon;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private ProgressBar loadingBar;
    private TextView forgotPasswordText;
    private ImageView backButton;
    /**
     * Set only by newInstance; the empty constructor leaves it null.
     */
    private HomeScreen host;

    /**
     * Must run after inflation, since every lookup uses ids from fragment_email_login. The back
     * and login buttons share this class's onClick, while the forgot-password text gets its own
     * listener.
     */
    private void bindViews(View view) {
        welcomeIcon = view.findViewById(R.id.welcome_icon_scorp);
        emailField = view.findViewById(R.id.login_email);
        passwordField = view.findViewById(R.id.login_password);
        loginButton = view.findViewById(R.id.login_btn);
        loadingBar = view.findViewById(R.id.login_loading);
        forgotPasswordText = view.findViewById(R.id.login_forgot_password);
        backButton = view.findViewById(R.id.email_login_back_btn);
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the fragment is attached to a LoginActivity, whose
                // fragmentContainer is where ForgotUsernameFragment is placed with a fade.
                LoginActivity activity = (LoginActivity) getActivity();
                Navigator.getInstance().replaceFragment(getActivity(), ForgotUsernameFragment.newInstance(), activity.fragmentContainer,
                        Navigator.FragmentAnimation.FADE_OUT, true);
            }
        });
    }

    public EmailLoginFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the host reference directly on the new instance rather than through arguments.
     */
    public static EmailLoginFragment newInstance(HomeScreen host) {
        EmailLoginFragment fragment = new EmailLoginFragment();
        fragment.host = host;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View v = inflater.inflate(R.layout.fragment_email_login, null);
        // Top padding equals the status bar height so content sits below it; bottom padding is
        // 16dp converted to pixels for the current device.
        v.findViewById(R.id.rootView).setPadding(0, Utils.getInstance().getStatusBarHeight(getContext()), 0,
                Utils.getInstance().dpToPx(16.0F, getContext()));
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.LP_OPEN, null);
        // Listeners are attached before the view is returned, so taps work as soon as the view is
        // shown.
        bindViews(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id because one listener serves both buttons; any other id is ignored.
        if (v.getId() == R.id.email_login_back_btn) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.LP_BACK, null);
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.login_btn) {
            // The tap is logged before validation, so it is recorded even when the input later
            // turns out blank.
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.LP_LOGIN_BUTTON_TAPPED, null);
            attemptLogin();
        }
    }

    private void attemptLogin() {
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN", getContext());
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        // Email is checked first; with both fields blank, only the empty-email warning shows and
        // the method returns before any request.
        if (email.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.LP_EMAIL_EMPTY_INTERNAL, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_empty_email, getContext());
            return;
        }
        if (password.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.LP_PASSWORD_EMPTY_INTERNAL, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_empty_password, getContext());
            return;
        }
        // The HUD goes up only after both checks pass, just before the network call.
        DialogManager.getInstance().showHud(getActivity());
        new ScorpApi().loginUser(getContext(), new LoginRequest(email, password), this);
    }

    @Override
    public void onLoginSuccess() {
        // Records the success in the crash, debug and analytics logs, then passes control to
        // Navigator.start with the current context.
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN_SUCCESS", getContext());
        LogManager.getInstance().logDebug("LOGIN", "SUCCESS");
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.LP_LOGIN_SUCCESS, null);
        Navigator.getInstance().start(getContext());
    }

    @Override
    public void onLoginFailed() {
        // Shows no message of its own; dismissing the HUD returns the screen to an editable state
        // for another attempt.
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN_FAILED", getContext());
        LogManager.getInstance().logDebug("LOGIN", "Failed");
        DialogManager.getInstance().dismissHud();
    }

    @Override
    public String getLogTag() {
        return "LOGIN_EMAIL_FRAGMENT";
    }
}
