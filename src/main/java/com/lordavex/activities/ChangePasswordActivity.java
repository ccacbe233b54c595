/*
 * Change-password screen: the button checks that the two new-password fields match and that the
 * new password passes the length rule, then sends the old and new passwords as JSON through
 * ScorpApi. The screen closes on a successful response and, on failure, stays open and only logs.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivityWithProgress implements View.OnClickListener {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText repeatPassword;
    private Button changeButton;
    private Toolbar toolbar;
    private AppBarLayout appBar;

    /**
     * Must run after setContentView, since every lookup reads the inflated layout; it also
     * registers this activity as the button's click listener.
     */
    private void findViews() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "FIND_VIEWS", this);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        oldPassword = (EditText) findViewById(R.id.etOldPass);
        newPassword = (EditText) findViewById(R.id.etNewPass);
        repeatPassword = (EditText) findViewById(R.id.etNewPassRepeat);

        changeButton = (Button) findViewById(R.id.btnChangePassword);
        changeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The checks run in order, so a mismatch warning wins over a length warning; compareTo()
        // != 0 means the strings differ in any character, including case.
        if (v == changeButton) {
            LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_CLICK_CHANGE_PASSWORD", this);

            if (newPassword.getText().toString().compareTo(repeatPassword.getText().toString()) != 0) {
                DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.change_password_new_warning, ChangePasswordActivity.this);
            } else if (!Utils.getInstance().isPasswordLongEnough(newPassword.getText().toString())) {
                DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_not_valid_password, ChangePasswordActivity.this);
            } else {
                // accumulate on an empty object stores each value as a plain string under
                // old_password and new_password.
                JSONObject passwordJSON = new JSONObject();
                try {
                    passwordJSON.accumulate("old_password", oldPassword.getText().toString());
                    passwordJSON.accumulate("new_password", newPassword.getText().toString());
                } catch (JSONException e) { }

                changePassword(passwordJSON);
            }
        }
    }

    private void changePassword(JSONObject passwordJSON) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "CHANGE_PASSWORD", this);

        ScorpApi scorpApi = new ScorpApi();
        // The response arrives later through the listener, so finish() runs only once the server
        // confirms the change.
        scorpApi.changePassword(this, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String s) {
                ChangePasswordActivity.this.finish();

                LogManager.getInstance().logCrash(getCrashlyticsName(), "CHANGE_PASSWORD/SUCCESS " + s, ChangePasswordActivity.this);
            }

            @Override
            public void GenericResponseFailed() {
                LogManager.getInstance().logCrash(getCrashlyticsName(), "CHANGE_PASSWORD/FAILED ", ChangePasswordActivity.this);
            }
        }, passwordJSON);
    }

    @Override
    public String getCrashlyticsName() {
        return "CHANGE_PASSWORD_ACTIVITY";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order is layout, then lookups, then initViews, which needs the toolbar found by
        // findViews.
        setContentView(R.layout.activity_change_password);
        findViews();
        initViews();
    }

    private void initViews() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "INIT VIEWS", this);
        toolbar.setTitle(getResources().getString(R.string.title_change_password));
    }
}
