package com.lordavex.login;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.lordavex.AppDriver;
import com.lordavex.adapters.SuggestedUsersAdapter;
import com.lordavex.fragments.FacebookFriendsFragment;
import com.lordavex.fragments.SignUpFragment;
import com.lordavex.network.responsemodels.ClientVariables;
import com.lordavex.utils.Scorp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the login, sign-up and onboarding tests share: the driver and the user's gestures. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {

    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // The Facebook session and the sign-up flags live in memory across the tests of a run.
        LoginManager.getInstance().logOut();
        Scorp.getInstance().fromSignUp = false;
        SignUpFragment.signedUp = false;
        FacebookFriendsFragment.inviteEnabled = true;
        SuggestedUsersAdapter.FollowedIds.ids.clear();
    }

    protected void type(int id, String text) {
        ((EditText) app.current.findViewById(id)).setText(text);
    }

    /** Clicks the view, then enters the screen the app opens. */
    protected void click(int id) {
        app.tap(id);
        app.follow();
    }

    /** The error shown under a text field. */
    protected String fieldError(int inputLayout) {
        CharSequence error = ((TextInputLayout) app.current.findViewById(inputLayout)).getError();
        return error == null ? null : error.toString();
    }

    /** Picks an entry of the list dialog on screen. */
    protected void pickInDialog(int position) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(position).performClick();
        app.settle();
        app.follow();
    }

    protected void pressInDialog(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        app.settle();
        app.follow();
    }

    /** Client variables of an earlier session that put the app in the classic flow A. */
    protected void storeFlowAClientVariables() {
        ClientVariables.Variables variables = new ClientVariables.Variables();
        variables.signup_mode = 0;
        Scorp.getInstance().saveClientVariables(variables, RuntimeEnvironment.getApplication());
    }

    protected boolean shows(String text) {
        return app.texts().contains(text);
    }

    protected Activity screen() {
        return app.current;
    }

    protected View view(int id) {
        return app.current.findViewById(id);
    }
}
