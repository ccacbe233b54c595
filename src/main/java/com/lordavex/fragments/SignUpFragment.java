/*
 * Runs the email sign-up screen: it collects email, username and password and checks them in a
 * fixed order on the client. If all checks pass, it fetches an access grant and sends a
 * SignUpRequest that carries the encrypted grant. A button tap, or enter or done on the password
 * field, starts submitSignUp. The first failed check shows one warning dialog, logs one analytics
 * event, and sends nothing. On success the static signedUp flag is set and Navigator takes over;
 * on failure only the progress HUD is dismissed.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.fragments.screens.TabScreen;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.SignUpRequest;
import com.lordavex.network.responsemodels.AccessGrantModel;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;

public class SignUpFragment extends BaseFragment implements View.OnClickListener, ScorpApi.SignUpListener {

    private EditText emailField;
    private EditText usernameField;
    private Button signUpButton;
    private ProgressBar loadingBar;
    private RelativeLayout signUpLayout;
    private ImageView backButton;
    private ImageView logoView;
    private EditText passwordField;
    private TabScreen flowListener;
    private ViewGroup container;
    /**
     * Static and set only by onSignUpSuccess, so every instance shares the value, and once true it
     * stays true for the rest of the process.
     */
    public static boolean signedUp = false;

    public static SignUpFragment newInstance(ViewGroup container, TabScreen flowListener) {
        SignUpFragment signUpFragment = new SignUpFragment();
        signUpFragment.container = container;
        signUpFragment.flowListener = flowListener;
        return signUpFragment;
    }

    private void bindViews(View view) {
        signUpLayout = view.findViewById(R.id.sign_up_rel);
        logoView = view.findViewById(R.id.welcome_icon_scorp);
        emailField = view.findViewById(R.id.sign_up_edit_email);
        usernameField = view.findViewById(R.id.sign_up_edit_username);
        signUpButton = view.findViewById(R.id.sign_up_btn);
        loadingBar = view.findViewById(R.id.sign_up_loading);
        backButton = view.findViewById(R.id.sign_up_back_btn);
        passwordField = view.findViewById(R.id.sign_up_edit_password);
        backButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                /* Listen for enter or the done action, perform sign up if pressed */
                if (event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    // && binds tighter than ||, so a click fires for a non-null enter key event or
                    // for the done action. The click goes through onClick just like a tap on the
                    // button.
                    signUpButton.performClick();
                }
                // Returning false lets the editor's default action handling continue.
                return false;
            }

        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Logged each time the view is created, so every new view counts as another page open.
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_PAGE_OPEN, null);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View view = inflater.inflate(R.layout.fragment_sign_up, null);

        // The top padding equals the status bar height, and the bottom padding is 16 dp converted
        // to pixels for the device density.
        view.findViewById(R.id.rootView).setPadding(
                0,
                Utils.getInstance().getStatusBarHeight(getContext()),
                0,
                Utils.getInstance().dpToPx(16.0F, getContext()));
        bindViews(view);
        /* Fill in test credentials in test mode */
        if (TestConfigurations.isOnSignUpTestMode()) {
            // Random letters produce a new address on every run, in the form of five letters, @,
            // five letters and .com.
            emailField.setText(Utils.randomLetters(5) + "@" + Utils.randomLetters(5) + ".com");
            usernameField.setText(Utils.randomLetters(7));
            passwordField.setText(Utils.randomLetters(7));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        /* OnClick for Back Button */
        if (v.getId() == R.id.sign_up_back_btn) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_BACK_BUTTON_CLICKED, null);
            getActivity().onBackPressed();
        }
        /* OnClick for Sign Up */
        else if (v.getId() == R.id.sign_up_btn) {
            submitSignUp();
        }
    }

    private void submitSignUp() {
        LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP", getContext());
        // Trimming means a field that holds only spaces counts as empty.
        final String email = emailField.getText().toString().trim(); // trim
        final String username = usernameField.getText().toString().trim(); // trim
        final String password = passwordField.getText().toString().trim(); // trim
        /** 1. Perform client side validations */
        if (email.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_EMAIL_INTERNAL, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning,
                    R.string.validator_empty_email,
                    getActivity());
        } else if (!Utils.getInstance().isValidEmail(email)) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_EMAIL_INTERNAL, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning,
                    R.string.validator_not_valid_email,
                    getActivity());
        } else if (username.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_USERNAME, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning,
                    R.string.validator_empty_username,
                    getActivity());
        } else if (!Utils.getInstance().isUsernameLongEnough(username)) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_USERNAME, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning,
                    R.string.validator_not_valid_username,
                    getActivity());
        } else if (password.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_PASSWORD, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning,
                    R.string.validator_empty_password,
                    getActivity());
        } else if (!Utils.getInstance().isPasswordLongEnough(password)) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_PASSWORD, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning,
                    R.string.validator_not_valid_password,
                    getActivity());
        }
        /** 2. Fetch access grant for sign up */
        else {
            // The HUD stays up across both network calls. onSignUpFailed dismisses it, and on
            // success Navigator takes over.
            DialogManager.getInstance().showHud(getActivity());
            /** Fetch access grant */
            new ScorpApi().fetchAccessGrant(getActivity(), new ScorpApi.AccessGrantListener() {
                @Override
                public void onAccessGranted(AccessGrantModel grant) {
                    AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_ACCESS_GRANT_SUCCESS, null);
                    LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP/ACCESS_GRANT_SUCCESS", getContext());
                    /** Send sign up request upon access grant success */
                    sendSignUpRequest(new SignUpRequest(email, username, password, Utils.getInstance().encrypt(grant.access_grant)));
                }
            });
        }

    }

    private void sendSignUpRequest(SignUpRequest model) {
        LogManager.getInstance().logCrash(getLogTag(), "SEND_SIGN_UP_REQUEST", getContext());
        // This fragment receives onSignUpSuccess or onSignUpFailed.
        new ScorpApi().signUp(getActivity(), model, this);
    }

    @Override
    public void onSignUpSuccess() {
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SUCCESS, null);
        LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP_SUCCESS", getContext());
        // Set before navigating, so anything that reads signedUp during or after the navigation
        // sees true.
        signedUp = true;
        Navigator.getInstance().onSignUpComplete(getContext(), true);
    }

    @Override
    public void onSignUpFailed() {
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_FAILED, null);
        LogManager.getInstance().logCrash(getLogTag(), "SIGN_UP_FAILED", getContext());
        // Only the HUD is dismissed. The fields keep their text, so the user can submit again.
        DialogManager.getInstance().dismissHud();
    }


    @Override
    public String getLogTag() {
        return "SIGN_UP_FRAGMENT";
    }

}
