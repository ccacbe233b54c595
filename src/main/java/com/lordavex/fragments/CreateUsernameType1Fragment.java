/*
 * Collects a username during sign-up and finishes either a Facebook sign-up or an email sign-up.
 * The path depends on whether firstName was set, which only the seven-argument newInstance does.
 * The field is pre-filled from the suggested names, and the refresh icon cycles through them. An
 * input filter converts the characters and caps the length, and each edit disables the submit
 * button and reschedules one delayed availability check; its reply can re-enable the button only
 * if it still matches the field. On submit, the Facebook path validates locally and calls
 * facebookLogin, while the email path fetches an access grant, sends a sign-up request and then
 * uploads the profile pictures.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.network.RequestManager;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookLoginRequest;
import com.lordavex.network.requestmodels.SignUpRequest;
import com.lordavex.network.responsemodels.AccessGrantModel;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.SentryHelper;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is responsible for asking user name from the user during sign up process,
 * either by Facebook or by email
 */
public class CreateUsernameType1Fragment extends BaseFragment implements View.OnClickListener,
        ScorpApi.FacebookLoginListener {

    private Button submitButton;
    private EditText emailField;

    /**
     * Handler bound to the looper of the thread that constructs the fragment;
     * scheduleUsernameCheck posts the shared usernameCheckTask to it and removes it again, so the
     * check runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * A single instance is kept for the fragment's lifetime, because removeCallbacks matches by
     * identity: reusing this object is what lets each new edit drop the check still pending from
     * the previous one.
     */
    UsernameCheckTask usernameCheckTask = new UsernameCheckTask();
    /**
     * Null when no suggestions were given. When it is not null it must hold at least one name,
     * because onCreateView reads the entry at suggestionIndex, which starts at 0.
     */
    private ArrayList<String> suggestedUsernames;
    private ImageView refreshButton, validationIcon;
    /**
     * These all stay null on the Facebook path. The email newInstance sets them, and onClick
     * treats a non-null firstName as the email sign-up.
     */
    private String firstName = null, lastName = null, email = null, password = null, smallPicturePath = null, profilePicturePath = null;
    private TextInputLayout emailInputLayout;
    /**
     * Index of the suggestion currently shown; the refresh icon advances it and wraps it back to 0
     * at the end of the list.
     */
    private int suggestionIndex = 0;
    private ProgressBar progressBar;

    /**
     * bind layout components to this fragment
     */
    private void bindViews(View v) {
        emailField = (EditText) v.findViewById(R.id.login_email);
        submitButton = (Button) v.findViewById(R.id.login_btn);
        submitButton.setOnClickListener(this);

        progressBar = (ProgressBar) v.findViewById(R.id.prgsValidate);
        validationIcon = (ImageView) v.findViewById(R.id.imgValidation);


        refreshButton = (ImageView) v.findViewById(R.id.imgRefresh);
        refreshButton.setOnClickListener(this);
        refreshButton.setOnTouchListener(Utils.createDefaultTouchListener());

        emailInputLayout = (TextInputLayout) v.findViewById(R.id.login_email_textInputLayout);
        // In test mode the submit button loses its click listener, so taps on it do nothing, while
        // the refresh icon keeps working.
        if (TestConfigurations.isCreateUserNameTestMode()) {
            submitButton.setOnClickListener(null);
        }

        v.findViewById(R.id.login_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_PRIVACY_CLICKED, null);
                String url = "https://www.app-site.example/pp_tos.html";
                // Locale.toString gives language_COUNTRY, so only an exact tr_TR picks the Turkish
                // page; plain tr or any other Turkish region gets the default page.
                if (Locale.getDefault().toString().equals("tr_TR")) {
                    url = "https://www.app-site.example/pp_tos_tr.html";
                }
                Intent i = new Intent(getContext(), GenericWebViewActivity.class);
                // GenericWebViewActivity receives the page address in the url extra.
                i.putExtra("url", url);
                startActivity(i);
            }
        });
    }

    /**
     * new instance of create user name page offering the given suggested user names
     *
     * @param suggestedUserNames set of suggested usernames
     */
    public static CreateUsernameType1Fragment newInstance(ArrayList<String> suggestedUserNames) {
        // Factory for the Facebook path: all the sign-up fields stay null, and onClick uses that
        // to pick submitUsername.
        CreateUsernameType1Fragment f = new CreateUsernameType1Fragment();
        f.suggestedUsernames = suggestedUserNames;
        return f;
    }

    /**
     * new instance of create user name page for signing up by email
     *
     * @param suggestedUserNames set of suggested usernames
     * @param firstName          first name of the user
     * @param lastName           last name of the user
     * @param email              email address of the new user
     * @param password           user password
     * @param smallPicturePath   path to the small picture file
     * @param profilePicturePath path to the profile picture file
     */
    public static CreateUsernameType1Fragment newInstance(ArrayList<String> suggestedUserNames, String firstName, String lastName, String email, String password, String smallPicturePath, String profilePicturePath) {
        // All values are stored in plain fields rather than in the arguments Bundle, so only this
        // instance holds them.
        CreateUsernameType1Fragment f = new CreateUsernameType1Fragment();
        f.suggestedUsernames = suggestedUserNames;
        f.firstName = firstName;
        f.lastName = lastName;
        f.email = email;
        f.password = password;
        f.smallPicturePath = smallPicturePath;
        f.profilePicturePath = profilePicturePath;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // log screen view for analytics purposes
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_PAGE_OPEN, null);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());

        View v = inflater.inflate(R.layout.fragment_create_username_type1, null);
        bindViews(v);

        // The listeners are installed before the setText below, so the first suggestion passes
        // through the filters and the text watcher like typed input.
        setupInputListeners();

        if (suggestedUsernames != null) {
            // setText runs the filters and the watcher, so the shown suggestion is converted,
            // capped at 15 characters, and checked one second later, with submit disabled in the
            // meantime.
            emailField.setText(suggestedUsernames.get(suggestionIndex));
        }
        return v;
    }


    /**
     * assign the input filters and text watcher of the username field
     */
    private void setupInputListeners() {
        // filter disallowed characters and limit the username length
        emailField.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) {
                    return null; // deleting, keep original editing
                }
                // Utils.convertUsername decides which inserted characters survive, and its result
                // replaces source. An empty result drops the insertion and shakes the field;
                // otherwise old validation output is hidden. The filters run in array order, so
                // the LengthFilter(15) that follows then trims the converted text to keep the
                // field at 15 characters at most.
                final CharSequence filtered = Utils.convertUsername(getContext(), source);
                if (filtered.toString().equals("")) {
                    shakeEmailField();
                } else {
                    hideValidationIndicators();
                }
                return filtered;
            }
        }, new InputFilter.LengthFilter(15)});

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
                // Every edit disables submit, and only a valid check whose name matches the
                // current text turns it back on.
                submitButton.setEnabled(false);
                scheduleUsernameCheck();
            }
        });
    }

    /**
     * hide validation indicators
     */
    private void hideValidationIndicators() {
        progressBar.setVisibility(View.GONE);
        emailInputLayout.setErrorEnabled(false);
        emailInputLayout.setError(null);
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
        // Only names of three or more characters are checked. Each edit removes the pending run
        // and posts it again one second later, so a burst of keystrokes produces a single request.
        // Shorter text cancels any pending check and hides only the spinner.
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
    public void onResume() {
        // The cast requires the host activity to be a LoginActivityType1, and any other host
        // throws ClassCastException here. The background video is hidden again on every resume.
        super.onResume();
        ((LoginActivityType1) getActivity()).setVideoHidden(true);
    }

    @Override
    public void onClick(View view) {
        // validate data and sign up or log in if everything is ok
        if (view.getId() == R.id.login_btn) {
            // A null firstName marks the Facebook path, which runs the local checks first. A set
            // firstName marks the email path, which goes straight to the server.
            if (firstName == null) {
                submitUsername();
            } else {
                // In this flow the HUD is dismissed only when sign-up fails; on success Navigator
                // takes over.
                DialogManager.getInstance().showHud(getActivity());
                new ScorpApi().fetchAccessGrant(getActivity(), new ScorpApi.AccessGrantListener() {
                    @Override
                    public void onAccessGranted(AccessGrantModel response) {
                        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_ACCESS_GRANT_SUCCESS, null);
                        LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP/ACCESS_GRANT_SUCCESS", getContext());

                        // create a sign up request
                        SignUpRequest signUpRequest = new SignUpRequest(email, emailField.getText().toString().trim(), password, Utils.getInstance().encrypt(response.access_grant));
                        // The constructor above received the email, the trimmed field text as the
                        // username, the password, and the access grant after Utils.encrypt; the
                        // names are added afterwards.
                        signUpRequest.first_name = firstName;
                        signUpRequest.last_name = lastName;

                        // start server side sign up process
                        LogManager.getInstance().logCrash(getLogTag(), "SEND_SIGN_UP_REQUEST", getContext());
                        new ScorpApi().signUp(getActivity(), signUpRequest, new ScorpApi.SignUpListener() {
                            @Override
                            public void onSignUpSuccess() {
                                AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SUCCESS, null);
                                LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP_SUCCESS", getContext());
                                // The upload only queues an asynchronous request, so the static
                                // SignUpFragment.signedUp flag and the navigation that follow do
                                // not wait for it to finish.
                                uploadProfilePicture();
                                SignUpFragment.signedUp = true;
                                Navigator.getInstance().onSignUpComplete(getContext(),true);
                            }

                            @Override
                            public void onSignUpFailed() {
                                AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_FAILED, null);
                                LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP_FAILED", getContext());
                                DialogManager.getInstance().dismissHud();
                            }
                        });
                    }
                });
            }
            // Logged once either path has started, before any server response arrives.
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_CREATE_USERNAME_SEND_CLICKED, null);
        } else if (view.getId() == R.id.imgRefresh) {
            if (suggestedUsernames != null) {
                // With three names, index 2 becomes 3, which equals the size, so it wraps to 0.
                // setText then disables submit and rechecks the new name.
                suggestionIndex++;
                if (suggestionIndex == suggestedUsernames.size()) {
                    suggestionIndex = 0;
                }
                emailField.setText(suggestedUsernames.get(suggestionIndex));
            }
        }
    }

    private void uploadProfilePicture() {
        try {
            // Nothing is uploaded without a small picture; profilePicturePath is added next to it
            // without any check of its own.
            if (smallPicturePath != null) {

                // A new RequestQueue is created for each upload and stopped by whichever listener
                // fires, so its dispatchers end after the one request.
                final com.android.volley.RequestQueue mRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
                com.android.volley.request.SimpleMultiPartRequest multipartRequest = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + "/v1/user/profile_picture/upload/",
                        new com.android.volley.Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                mRequestQueue.stop();
                                // The response is cast to String; the success path only logs it.
                                onUploadSuccess((String) response);
                            }

                            public void onUploadSuccess(String response) {
                                LogManager.getInstance().logDebug("UPLOAD", "Success");
                            }

                        },
                        new com.android.volley.Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mRequestQueue.stop();
                                LogManager.getInstance().logDebug("UPLOAD", "failed");
                                error.printStackTrace();
                                // getString throws if the fragment is no longer attached; this
                                // catch absorbs that and any reporting error, so nothing is
                                // rethrown from the error listener.
                                try {

                                    SentryHelper.getInstance().report(ScorpApplication.getInstance().getAppContext(), SentryHelper.LogType.TYPE_WARNING, "EDITPROFILE_PIC_UPLOAD_FAILED", error, "EDITPROFILE", null);
                                    Toast.makeText(ScorpApplication.getInstance().getAppContext(), getString(R.string.error_warning), Toast.LENGTH_LONG).show();
                                } catch (Exception ex) {

                                }
                            }
                        });

                multipartRequest.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener() {
                    @Override
                    public void onProgress(long transferredBytes, long totalSize) {
                        LogManager.getInstance().logDebug("UPLOAD", "" + totalSize);
                    }
                });
                multipartRequest.setFixedStreamingMode(true);
                multipartRequest.addFile("small_picture", smallPicturePath);
                multipartRequest.addFile("profile_picture", profilePicturePath);

                multipartRequest.setHeaders(RequestManager.getInstance(getContext()).getHeaders(true, getContext()));
                mRequestQueue.add(multipartRequest);
                // Any exception while the request is built or queued is caught by the outer catch,
                // so it does not reach onSignUpSuccess, which goes on to navigate.
                mRequestQueue.start();
            }
        } catch (Exception ex) {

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
        // Closed by onFacebookLoginFailed, by both suggestion callbacks and by the missing-token
        // branch; onFacebookLoginSuccess leaves it open.
        DialogManager.getInstance().showHud(getActivity());

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The current Facebook SDK token, or null when there is no session. The request pairs its
        // token string with the chosen name, and this fragment receives the result.
        if (accessToken != null) {
            FacebookLoginRequest facebookLoginRequest = new FacebookLoginRequest(accessToken.getToken(), email);
            ScorpApi scorpApi = new ScorpApi();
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
        // Handled like a single suggestion: the list is not shown and does not replace
        // suggestedUsernames.
        LogManager.getInstance().logCrash(getLogTag(), "USERNAME_REQUIRED", getContext());
        DialogManager.getInstance().dismissHud();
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
            // Only the spinner is shown while the request is in flight; the error and the icon
            // from the previous result are cleared first.
            progressBar.setVisibility(View.VISIBLE);
            emailInputLayout.setErrorEnabled(false);
            emailInputLayout.setError(null);
            validationIcon.setVisibility(View.GONE);
            // The text is captured once, so both callbacks can tell whether the field changed
            // while the request was in flight.
            final String requestedUsername = emailField.getText().toString();
            new ScorpApi().checkUsername(getContext(), new ScorpApi.CheckUsernameListener() {
                @Override
                public void onCheckUsernameSuccess(JSONObject response) {
                    // Stale replies are dropped. If abc was sent and the field now reads abcd,
                    // this result is ignored and cannot enable submit for the wrong name. The
                    // later edit has already rescheduled or cancelled a check of its own.
                    if (!requestedUsername.equals(emailField.getText().toString())) {
                        return;
                    }
                    try {
                        // The response must contain a boolean named valid; if it is missing, the
                        // outer catch logs the exception and the spinner stays. This branch is the
                        // only place that enables submit.
                        if (response.getBoolean("valid")) {
                            progressBar.setVisibility(View.GONE);
                            emailInputLayout.setErrorEnabled(false);
                            emailInputLayout.setError(null);
                            validationIcon.setVisibility(View.VISIBLE);
                            validationIcon.setImageResource(R.drawable.ic_username_valid_red_icon);
                            submitButton.setEnabled(true);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            validationIcon.setVisibility(View.VISIBLE);
                            try {
                                // The server's error_message is shown under the field. If it is
                                // missing, the catch clears the error area, so only the invalid
                                // icon remains.
                                emailInputLayout.setErrorEnabled(true);
                                emailInputLayout.setError(response.getString("error_message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                emailInputLayout.setErrorEnabled(false);
                                emailInputLayout.setError(null);
                            }
                            validationIcon.setImageResource(R.drawable.ic_invalid_username_icon);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCheckUsernameFailed(JSONObject response) {
                    if (!requestedUsername.equals(emailField.getText().toString())) {
                        return;
                    }
                    // A failed request shows the generic error under the field; the icon stays
                    // hidden and submit is not re-enabled.
                    progressBar.setVisibility(View.GONE);
                    emailInputLayout.setErrorEnabled(true);
                    emailInputLayout.setError(ScorpApplication.getInstance().getAppContext().getString(R.string.error_warning));
                }
            }, requestedUsername);
        }
    }

}
