package com.lordavex.login;

import com.google.gson.JsonObject;
import com.lordavex.R;
import com.lordavex.activities.FacebookFriendsActivity;
import com.lordavex.activities.LoginActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.utils.Scorp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A2, A6 Facebook sign-up and log-in. Facebook's own sign-in cannot be had: the app's button runs
 * up to the SDK's sign-in screen, and the driver answers it with the SDK's own result.
 */
public class FacebookLoginTest extends LoginTestBase {

    @Test
    public void newFacebookAccountPicksTheSuggestedUsernameInFlowB() throws Exception {
        app.launch();
        app.tap(R.id.login_btn_fb);
        app.facebookSignIn("tok-nora");
        // the server asks for a username: its suggestion is filled in and checked
        assertTrue(screen() instanceof LoginActivityType1);
        String suggestion = ((android.widget.TextView) view(R.id.login_email)).getText().toString();
        assertFalse(view(R.id.login_btn).isEnabled());
        app.pass(1100);
        assertTrue(view(R.id.login_btn).isEnabled());
        click(R.id.login_btn);

        assertTrue(screen().getClass().getName(), screen() instanceof FacebookFriendsActivity);
        JsonObject welcome = app.call("GET", "/v110/welcome/", Scorp.getInstance().getToken(screen()), null);
        assertEquals(suggestion, welcome.getAsJsonObject("user").get("username").getAsString());
        assertTrue(welcome.get("fb_connected").getAsBoolean());
    }

    @Test
    public void knownFacebookAccountLogsStraightInInFlowB() throws Exception {
        JsonObject known = app.call("POST", "/v104/facebook_login/", null, "{\"fb_token\":\"tok-otto\",\"username\":\"otto\"}");
        app.launch();
        app.tap(R.id.login_btn_fb);
        app.facebookSignIn("tok-otto");
        // a new account is asked for its topic categories before the tabs
        assertTrue(screen().getClass().getName(), screen() instanceof TopicCategorySelectionActivity);
        assertEquals(known.get("user_id").getAsInt(), Scorp.getInstance().getSavedUserId(screen()));
        assertNotNull(Scorp.getInstance().getCurrentUser(screen()));
    }

    @Test
    public void newFacebookAccountTypesItsUsernameInFlowA() throws Exception {
        app.signUp("pia");
        storeFlowAClientVariables();
        app.launch();
        assertTrue(screen() instanceof LoginActivity);
        app.tap(R.id.login_btn_fb);
        app.facebookSignIn("tok-pia");
        // a taken name is refused by the server with the app's message
        type(R.id.login_email, "pia");
        app.pass(1100);
        click(R.id.login_btn);
        assertEquals("This username is already taken.", app.dialogText());
        assertTrue(screen() instanceof LoginActivity);

        type(R.id.login_email, "pia_fb");
        app.pass(1100);
        click(R.id.login_btn);
        assertTrue(screen().getClass().getName(), screen() instanceof FacebookFriendsActivity);
        assertEquals("pia_fb", app.call("GET", "/v110/welcome/", Scorp.getInstance().getToken(screen()), null)
                .getAsJsonObject("user").get("username").getAsString());
    }
}
