/*
 * Collects a username for a Facebook sign-up and sends it to the server together with the current
 * Facebook access token. onCreateView binds the views, installs an input filter and a text
 * watcher, and then pre-fills the field, so a pre-filled name goes through the same filter and
 * check as typed text. Each edit reschedules one shared UsernameCheckTask on handler, which asks
 * the server whether the name is usable and shows a spinner, an icon and a message. The login
 * button runs local checks in submitUsername and then loginWithFacebook, and the outcome arrives
 * through the FacebookLoginListener callbacks further down.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookLoginRequest;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is responsible for asking user name from the use during sign up process by Facebook
 */
public class CreateUsernameFragment extends BaseFragment implements View.OnClickListener,
        ScorpApi.FacebookLoginListener {

    private Button loginButton;
    private ImageView backButton, validationIcon;
    private EditText emailField;

    /**
     * Handler bound to the looper of the thread that constructs the fragment;
     * scheduleUsernameCheck posts usernameCheckTask to it and removes it from it, so the check
     * runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * A single instance is kept for the fragment's lifetime, because removeCallbacks matches by
     * identity: reusing this object is what lets each new edit drop the check still pending from
     * the previous one.
     */
    UsernameCheckTask usernameCheckTask = new UsernameCheckTask();
    Handler resetHandler = new Handler();
    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            hideValidationIndicators();
        }
    };
    /**
     * Set only by newInstance and written into the field in onCreateView; when it is null the
     * field starts empty.
     */
    private String initialUsername;
    private TextView validationText;
    private ProgressBar progressBar;

    /**
     * bind layout components to this fragment
     */
    private void bindViews(View v) {
        emailField = (EditText) v.findViewById(R.id.login_email);
        loginButton = (Button) v.findViewById(R.id.login_btn);
        backButton = (ImageView) v.findViewById(R.id.email_login_back_btn);
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        validationText = (TextView) v.findViewById(R.id.txValidation);
        progressBar = (ProgressBar) v.findViewById(R.id.prgsValidate);
        validationIcon = (ImageView) v.findViewById(R.id.imgValidation);
        // In test mode the login button loses its click listener, so taps on it do nothing, while
        // the back button keeps working.
        if (TestConfigurations.isCreateUserNameTestMode()) {
            loginButton.setOnClickListener(null);
        }
    }

    /**
     * new instance of create user name page with the given initial username
     */
    public static CreateUsernameFragment newInstance(String initialUserName) {
        // The name is kept in a plain field rather than in the arguments Bundle, so only this
        // instance holds it.
        CreateUsernameFragment f = new CreateUsernameFragment();
        f.initialUsername = initialUserName;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // log screen view for analytics purposes
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_PAGE_OPEN, null);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());

        View v = inflater.inflate(R.layout.fragment_create_username, null);
        bindViews(v);

        // The listeners are installed before the setText below, so a pre-filled name is converted
        // by the filter and triggers an availability check just like typed input.
        setupInputListeners();

        if (initialUsername != null) {
            emailField.setText(initialUsername);
        }
        return v;
    }


    /**
     * assign the input filter and text watcher of the username field
     */
    private void setupInputListeners() {
        // filter disallowed characters from the username input
        emailField.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) {
                    return null; // deleting, keep original editing
                }
                // Utils.convertUsername decides which inserted characters survive, and its result
                // replaces source in the field. An empty result means nothing was accepted, so the
                // insertion is dropped and the field shakes. Otherwise any old validation result
                // is hidden, because the text is about to change.
                final CharSequence filtered = Utils.convertUsername(getContext(), source);
                if (filtered.toString().equals("")) {
                    shakeEmailField();
                } else {
                    hideValidationIndicators();
                }
                return filtered;
            }
        }});

        // validate username
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including setText and deletions, so the availability
                // check is rescheduled on each edit.
                scheduleUsernameCheck();
            }
        });
    }

    /**
     * hide validation indicators
     */
    private void hideValidationIndicators() {
        progressBar.setVisibility(View.GONE);
        validationText.setVisibility(View.GONE);
        validationIcon.setVisibility(View.GONE);
    }

    /**
     * Sorry buddy, your field may shake!
     */
    private void shakeEmailField() {
        // Moves the field along translationX through shrinking offsets, 10, -10, 5, -5 and so on
        // down to 0, over 500 ms, so it ends where it started.
        com.nineoldandroids.animation.ObjectAnimator.ofFloat(emailField, "translationX", 10f, -10f, 5f, -5f, 3f, -3f,
                1f, -1f, 0f).setDuration(500L).start();
    }

    /**
     * schedule a runnable to indicate username availability for teh entered username
     */
    private void scheduleUsernameCheck() {
        // Only names of three or more characters are checked. Typing a, b, c schedules a check
        // when c goes in; typing d within the next second removes that pending run and posts it
        // again, so one request goes out one second after the last keystroke. Shorter text cancels
        // any pending check and hides only the spinner.
        if (emailField.getText().toString().length() > 2) {
            if (handler != null) {
                try {
                    usernameCheckTask.cancelled = true;
                    handler.removeCallbacks(usernameCheckTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(usernameCheckTask, 1000);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            try {
                usernameCheckTask.cancelled = true;
                handler.removeCallbacks(usernameCheckTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // go back if back button pressed
        if (view.getId() == R.id.email_login_back_btn) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_BACK_CLICKED, null);
            getActivity().onBackPressed();
        }
        // validate username and log in if everything is ok
        else if (view.getId() == R.id.login_btn) {
            // The send event is logged after submitUsername returns, so it is recorded whether or
            // not the local checks pass.
            submitUsername();
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_SEND_CLICKED, null);
        }
    }

    /**
     * validate user name and report issues back to the user is there is any, otherwise
     * start login process to Scorp server
     */
    private void submitUsername() {
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN", getContext());
        // The text is trimmed before the checks, so a name made only of spaces counts as empty.
        String email = emailField.getText().toString().trim();
        if (email.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_FAILED_EMPTY_USERNAME, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_empty_username, getActivity());

        } else if (!Utils.getInstance().isUsernameLongEnough(email)) {
            // Utils.getInstance().isUsernameLongEnough applies the local length rule; a name that
            // fails it gets an alert, and no request is sent.
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_FAILED_INVALID_USERNAME, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_not_valid_username, getActivity());
        } else {
            loginWithFacebook(email);
        }
    }


    /**
     * start login with Facebook process, this function will be hit when we need an username
     * from the user for signing up with Facebook
     */
    private void loginWithFacebook(String email) {
        LogManager.getInstance().logCrash(getLogTag(), "CREATE_USERNAME", getContext());
        // The HUD opened here is closed by onFacebookLoginFailed, onUsernameSuggestion and a
        // missing access token. onFacebookLoginSuccess does not close it.
        DialogManager.getInstance().showHud(getActivity());

        // Returns the token the Facebook SDK holds for the current session, or null; the request
        // pairs that token string with the chosen name.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            FacebookLoginRequest facebookLoginRequest = new FacebookLoginRequest(accessToken.getToken(), email);
            ScorpApi scorpApi = new ScorpApi();
            // The fragment itself is passed as the listener, so the result comes back through the
            // FacebookLoginListener methods below.
            scorpApi.facebookLogin(getActivity(), facebookLoginRequest, this);
        } else {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_ACCESS_TOKEN_NULL, null);
            DialogManager.getInstance().dismissHud();
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, getActivity());
        }
    }

    @Override
    public void onFacebookLoginSuccess() {
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN_SUCCESS", getContext());
        LogManager.getInstance().logDebug("LOGIN", "SUCCESS");
        Navigator.getInstance().onSignUpComplete(getContext(),true);
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_SUCCESS, null);
    }

    @Override
    public void onFacebookLoginFailed(int errorType) {
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN_FAILED", getContext());
        LogManager.getInstance().logDebug("LOGIN", "Failed");
        DialogManager.getInstance().dismissHud();

        // 1: username taken, 4: username rejected by the server
        if (errorType == 1)
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_FAILED_USERNAME_TAKEN, null);
        else if (errorType == 4)
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_FAILED_INVALID_USERNAME_SERVER, null);
        else
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_FAILED_UNKNOWN, null);
    }

    @Override
    public void onUsernameSuggestion(String s) {
        LogManager.getInstance().logCrash(getLogTag(), "USERNAME_REQUIRED", getContext());
        // Logs and closes the HUD; the suggested name s is not written into the field.
        DialogManager.getInstance().dismissHud();
    }

    @Override
    public void onUsernameSuggestions(ArrayList<String> s) {
        return;
    }

    @Override
    public String getLogTag() {
        return "CREATE_USER_NAME_FRAGMENT";
    }

    /**
     * runnable to be run to check username, this will ensure that extra network consumption
     * is avoided
     */
    public class UsernameCheckTask implements Runnable {
        public boolean cancelled = false;

        @Override
        public void run() {
            // Only the spinner is shown while the request is in flight; hiding the text and the
            // icon first clears any earlier result.
            progressBar.setVisibility(View.VISIBLE);
            validationText.setVisibility(View.GONE);
            validationIcon.setVisibility(View.GONE);
            // The request carries the field text as it is when the task runs, one second after the
            // last edit, not the text at the time it was scheduled.
            new ScorpApi().checkUsername(getContext(), new ScorpApi.CheckUsernameListener() {
                @Override
                public void onCheckUsernameSuccess(JSONObject response) {
                    try {
                        // The response must contain a boolean named valid. If it is missing,
                        // getBoolean throws, the outer catch logs the exception, and the spinner
                        // stays visible. When the name is valid only the icon is shown; the text
                        // colour is set, but the text itself stays hidden.
                        if (response.getBoolean("valid")) {
                            progressBar.setVisibility(View.GONE);
                            validationText.setVisibility(View.GONE);
                            validationIcon.setVisibility(View.VISIBLE);
                            validationText.setTextColor(getResources().getColor(R.color.valid_username));
                            validationIcon.setImageResource(R.drawable.ic_username_valid_icon);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            validationText.setVisibility(View.VISIBLE);
                            validationIcon.setVisibility(View.VISIBLE);
                            validationText.setTextColor(getResources().getColor(R.color.colorPrimary));
                            // A missing error_message is caught here, so the invalid icon is still
                            // set and the text keeps whatever it showed before.
                            try {
                                validationText.setText(response.getString("error_message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            validationIcon.setImageResource(R.drawable.ic_invalid_username_icon);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCheckUsernameFailed(JSONObject response) {
                    // A failed request shows the generic error text and leaves the icon as run()
                    // set it, hidden.
                    progressBar.setVisibility(View.GONE);
                    validationText.setVisibility(View.VISIBLE);
                    validationText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    validationText.setText(R.string.error_warning);
                }
            }, emailField.getText().toString());
        }
    }

}
