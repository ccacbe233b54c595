package com.lordavex.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.lordavex.AppDriver;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.SuggestedUsersAdapter;
import com.lordavex.fragments.FacebookFriendsFragment;
import com.lordavex.fragments.SignUpFragment;
import com.lordavex.network.responsemodels.ClientVariables;
import com.lordavex.utils.Scorp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the login, sign-up and onboarding tests share: the driver and the user's gestures. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {

    protected AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The Facebook session and the sign-up flags live in memory across the tests of a run.
        LoginManager.getInstance().logOut();
        Scorp.getInstance().fromSignUp = false;
        SignUpFragment.signedUp = false;
        FacebookFriendsFragment.inviteEnabled = true;
        SuggestedUsersAdapter.FollowedIds.ids.clear();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    protected void type(int id, String text) {
        ((EditText) app.current.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        app.current.findViewById(id).performClick();
        app.settle();
        app.follow();
    }

    /** Clicks what shows the text (or the row around it), scrolling a list down to it if need be. */
    protected void tapText(String text) {
        View found = find(app.current.getWindow().getDecorView(), text);
        RecyclerView list = found == null ? (RecyclerView) find(app.current.getWindow().getDecorView(), null) : null;
        for (int position = 0; found == null && list != null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            found = find(list, text);
        }
        if (found == null) {
            throw new AssertionError("No view shows \"" + text + "\" in " + app.texts());
        }
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
        app.settle();
        app.follow();
    }

    /** The shown view with the text, or with a null text the first shown list. */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (text == null ? view instanceof RecyclerView
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a button that hands over to Facebook's sign-in, which the driver answers. */
    protected void clickFacebook(int id) {
        app.current.findViewById(id).performClick();
        app.settle();
    }

    /** The error shown under a text field. */
    protected String fieldError(int inputLayout) {
        CharSequence error = ((TextInputLayout) app.current.findViewById(inputLayout)).getError();
        return error == null ? null : error.toString();
    }

    /** The message of the dialog on screen, or null when none shows. */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((MaterialDialog) dialog).getContentView().getText().toString();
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

    /** Starts the app from the launcher and keeps MainActivity's controller (app links, results). */
    protected ActivityController<MainActivity> launchMain() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        app.current = main.get();
        app.settle();
        app.follow();
        return main;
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
