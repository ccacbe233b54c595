/*
 * Asks for a username, raises the soft keyboard on the field, and posts the value as a JSON object
 * to ScorpApi.forgotPassword. The login button runs submitUsername, which rejects blank input with
 * a dialog before calling requestForgotUsername; the other button just goes back. The anonymous
 * response listener shows a dialog for either outcome. On success, confirming the dialog returns
 * to the previous screen; on failure, the dialog warns that the user does not exist.
 */
package com.lordavex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
 * Holds nothing but view references, so newInstance needs no arguments.
 */
public class ForgotPasswordTypeFragment extends BaseFragment implements View.OnClickListener {

    private EditText emailField;
    private Button loginButton;
    private Button signupButton;

    /**
     * The field takes focus first, and showSoftInput is posted to the field's message queue so it
     * runs once the view is attached. imm is captured by the anonymous Runnable, so it must stay
     * effectively final.
     */
    private void bindViews(View view) {
        emailField = view.findViewById(R.id.login_email);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        emailField.requestFocus();
        emailField.post(new Runnable() {
            @Override
            public void run() {
                // SHOW_FORCED raises the keyboard even though the user never tapped the field.
                imm.showSoftInput(emailField, InputMethodManager.SHOW_FORCED);
            }
        });
        // The login_btn id serves as the submit button here, and signup_btn_email acts as a back
        // action in onClick.
        loginButton = view.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        signupButton = view.findViewById(R.id.signup_btn_email);
        signupButton.setOnClickListener(this);
    }

    public ForgotPasswordTypeFragment() {
        // Required empty public constructor
    }

    public static ForgotPasswordTypeFragment newInstance() {
        ForgotPasswordTypeFragment fragment = new ForgotPasswordTypeFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View root = inflater.inflate(R.layout.fragment_forgotpasswordtype1, null);
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_OPEN, null);
        bindViews(root);
        return root;
    }

    @Override
    public void onClick(View v) {
        // submitUsername runs before the tap is logged, so with an empty field the FP_LOGIN_TAPPED
        // event follows the blank-input event.
        if (v.getId() == R.id.login_btn) {
            submitUsername();
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_LOGIN_TAPPED, null);
        }else if(v.getId() == R.id.signup_btn_email){
            // This button only pops back to the previous screen.
            getActivity().onBackPressed();
        }
    }

    private void submitUsername() {
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN", getContext());
        // Trimming means a field holding only spaces fails the check below.
        String username = emailField.getText().toString().trim();
        if (username.equals("")) {
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_empty_username, getActivity());
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_INVALID_USERNAME_INTERNAL, null);
            return;
        }
        requestForgotUsername(username);
    }

    /**
     * Wraps the username under the key "user", so typing "bob" sends {"user":"bob"}. The try block
     * covers both the JSON put and the API call.
     */
    private void requestForgotUsername(String username) {
        LogManager.getInstance().logCrash(getLogTag(), "FORGOT_USERNAME", getContext());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", username);
            // getActivity() is passed as the context for the request and for the dialogs the
            // callbacks show.
            new ScorpApi().forgotPassword(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String message) {
                    LogManager.getInstance().logCrash(getLogTag(), "FORGOT_USERNAME/GENERIC_RESPONSE_SUCCESS", getContext());
                    DialogManager.getInstance().showCallbackDialog(
                            R.string.forgot_password_success, getActivity(), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The null check is needed because the dialog button may be
                                    // pressed after the fragment is detached, when getActivity()
                                    // returns null.
                                    if (getActivity() != null)
                                        getActivity().onBackPressed();
                                }
                            });

                    AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_SUCCESS, null);

                }

                @Override
                public void GenericResponseFailed() {
                    LogManager.getInstance().logCrash(getLogTag(), "FORGOT_USERNAME/GENERIC_RESPONSE_FAILED", getContext());
                    // Any failure callback is reported as a nonexistent user, because the listener
                    // receives no detail to tell other errors apart.
                    DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.forgot_password_user_not_exist, getActivity());
                    AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.FP_FAILED_NO_USER, null);
                }
            }, jsonObject);
        } catch (Exception e) {

        }
    }

    @Override
    public String getLogTag() {
        return "FORGOT_PASSWORD_FRAGMENT";
    }
}
