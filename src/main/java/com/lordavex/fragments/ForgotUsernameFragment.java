/*
 * Runs the same forgot-password request as ForgotPasswordTypeFragment, but on the
 * fragment_create_username layout. The username is trimmed, checked for blank, wrapped under
 * "user" and sent to ScorpApi.forgotPassword. A back button pops the screen, and the layout's
 * forgot-password text is hidden. The response listener shows either a confirmation dialog whose
 * button returns to the previous screen or a warning that the user does not exist.
 * EmailLoginFragment's forgot-password link opens this screen.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;

import org.json.JSONObject;

/**
 * Keeps only view references; no entered data is stored in fields.
 */
public class ForgotUsernameFragment extends BaseFragment implements View.OnClickListener {

    private EditText usernameField;
    private Button submitButton;
    private ImageView backButton;
    private TextView forgotPasswordText;

    /**
     * Reuses the ids login_email and login_btn for the username field and submit button; both
     * clickable views report to this class's onClick.
     */
    private void bindViews(View view) {
        usernameField = view.findViewById(R.id.login_email);
        submitButton = view.findViewById(R.id.login_btn);
        backButton = view.findViewById(R.id.email_login_back_btn);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        forgotPasswordText = view.findViewById(R.id.forgotPassText);
        // GONE rather than INVISIBLE, so the hidden text takes up no layout space.
        forgotPasswordText.setVisibility(View.GONE);
    }

    public ForgotUsernameFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; each instance starts with empty input.
     */
    public static ForgotUsernameFragment newInstance() {
        ForgotUsernameFragment fragment = new ForgotUsernameFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View root = inflater.inflate(R.layout.fragment_create_username, null);
        // Logs the same FP_OPEN event as ForgotPasswordTypeFragment.
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_OPEN, null);
        bindViews(root);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through with no action.
        if (v.getId() == R.id.email_login_back_btn) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_BACK, null);
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.login_btn) {
            // Validation and the request start before the tap event is logged.
            submitUsername();
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_LOGIN_TAPPED, null);
        }
    }

    private void submitUsername() {
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN", getContext());
        String username = usernameField.getText().toString().trim();
        // Because the text is trimmed, "   " counts as empty and gets the warning instead of a
        // request.
        if (username.equals("")) {
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_empty_username, getActivity());
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_INVALID_USERNAME_INTERNAL, null);
            return;
        }
        requestForgotUsername(username);
    }

    private void requestForgotUsername(String username) {
        LogManager.getInstance().logCrash(getLogTag(), "FORGOT_USERNAME", getContext());
        try {
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put declares JSONException, which is one reason this body sits inside the
            // try.
            jsonObject.put("user", username);
            new ScorpApi().forgotPassword(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String message) {
                    LogManager.getInstance().logCrash(getLogTag(), "FORGOT_USERNAME/GENERIC_RESPONSE_SUCCESS", getContext());
                    // Navigation happens in the dialog's button callback, so the screen stays
                    // until the user dismisses the dialog.
                    DialogManager.getInstance().showCallbackDialog(
                            R.string.forgot_password_success, getActivity(), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Guards against the fragment being detached by the time the
                                    // button is pressed.
                                    if (getActivity() != null)
                                        getActivity().onBackPressed();
                                }
                            });
                    // Success is logged only after the dialog has been requested.
                    AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_SUCCESS, null);

                }

                @Override
                public void GenericResponseFailed() {
                    LogManager.getInstance().logCrash(getLogTag(), "FORGOT_USERNAME/GENERIC_RESPONSE_FAILED", getContext());
                    DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.forgot_password_user_not_exist, getActivity());
                    AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_FAILED_NO_USER, null);
                }
            }, jsonObject);
        } catch (Exception e) {

        }
    }

    @Override
    public String getLogTag() {
        // Tag used for every logCrash call in this class.
        return "FORGOT_PASSWORD_FRAGMENT";
    }
}
