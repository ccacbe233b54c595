/*
 * These tests cover ways a session ends: log-out and account closing from SettingsActivity, and
 * cancelling the retry dialog shown when the server cannot be reached at start. Each one checks
 * the app side (LoginActivityType1 and no current user) and also asks the server's welcome
 * endpoint with the old token, which must answer with error 401. openSettings is the shared path
 * to the settings screen: it settles a stored user, launches main, selects tab index 4 and clicks
 * the settings button.
 */
package com.lordavex.login;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.R;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.network.RequestManager;
import com.lordavex.utils.Scorp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A12 log out and close the account, from the profile's settings. */
public class LogOutTest extends LoginTestBase {

    @Test
    public void logOutReturnsToLoginAndEndsTheSession() throws Exception {
        // The token is kept so the server can be asked afterwards whether the session still
        // exists.
        String token = openSettings("cleo");
        click(R.id.btnLogOut);
        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivityType1);
        assertNull(Scorp.getInstance().getCurrentUser(screen()));
        // The server reports failures as an "error" array whose first entry holds the code.
        assertEquals(401, app.call("GET", "/v110/welcome/", token, null).getAsJsonArray("error").get(0).getAsInt());
    }

    @Test
    public void closingTheAccountForGoodReturnsToLoginAndTheAccountIsGone() throws Exception {
        String token = openSettings("dora");
        // Closing takes two confirmations: a dialog whose positive button reads "Delete my
        // account", then a warning; both positive presses are needed before the app returns to
        // login.
        app.tap("Close my account");
        app.follow();
        assertEquals("Delete my account", ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getText().toString());
        pressInDialog(DialogAction.POSITIVE);
        assertEquals("Your account and all your posts will be deleted. This cannot be undone.", app.dialogText());
        pressInDialog(DialogAction.POSITIVE);

        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivityType1);
        assertNull(Scorp.getInstance().getCurrentUser(screen()));
        assertEquals(401, app.call("GET", "/v110/welcome/", token, null).getAsJsonArray("error").get(0).getAsInt());
        // A log-in with the closed account's old password answers with error code 3 instead of a
        // token.
        assertEquals(3, app.call("POST", "/v1/login/", null, "{\"username\":\"dora\",\"password\":\"secret1\"}")
                .getAsJsonArray("error").get(0).getAsInt());
    }

    @Test
    public void cancellingTheStartAfterALostConnectionEndsTheSessionOnTheServer() throws Exception {
        String token = app.settledUser("ezra").get("token").getAsString();
        RequestManager.ServerBaseURL = "http://127.0.0.1:1/api"; // the server cannot be reached while the app starts
        app.launchMain(true);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen().getString(R.string.no_connection_try_again),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // The URL is restored before the cancel press so that the request cancelling makes can
        // reach the server and end the session.
        RequestManager.ServerBaseURL = app.server.baseUrl(); // the connection is back
        // The negative button of the retry dialog is the cancel path under test; settle and follow
        // then enter the login screen it opens.
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        app.follow();

        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivityType1);
        // String.valueOf on the error array gives its JSON text, so one code of 401 reads "[401]".
        assertEquals("[401]", String.valueOf(app.call("GET", "/v110/welcome/", token, null).get("error")));
    }

    /** A stored user starts the app and opens the settings from the profile tab; returns the token. */
    private String openSettings(String username) throws Exception {
        String token = app.settledUser(username).get("token").getAsString();
        ActivityController<MainActivity> main = app.launchMain(true);
        // Index 4 is the Profile tab, where the settings button is found.
        main.get().bottomNavigation.setCurrentItem(4);
        app.settle();
        click(R.id.btnSettings);
        assertTrue(screen().getClass().getName(), screen() instanceof SettingsActivity);
        return token;
    }
}
