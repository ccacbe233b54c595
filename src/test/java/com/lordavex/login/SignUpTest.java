/*
 * Drives the app's e-mail sign-up screens end to end, then reads the account back from the server
 * to prove what was stored. In flow B the user enters an e-mail, then a name, a password and an
 * optional photo, then picks a username from a suggestion screen. In flow A the e-mail, username
 * and password share one form. Each step looks up views on whatever screen() is current after the
 * step before it, so the order of clicks, typing and waits matters.
 */
package com.lordavex.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.R;
import com.lordavex.activities.CropActivity;
import com.lordavex.activities.FacebookFriendsActivity;
import com.lordavex.activities.LoginActivity;
import com.lordavex.utils.Scorp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A5, A8 sign-up with e-mail, flows B and A. */
public class SignUpTest extends LoginTestBase {

    @Test
    public void emailSignUpWithACroppedPhotoAndASuggestedUsernameOpensTheAppInFlowB() throws Exception {
        app.launch();
        click(R.id.signup_btn_email);
        type(R.id.sign_up_edit_email, "vera@example.com");
        click(R.id.sign_up_email_next_button);

        // the photo: picked from the gallery, then cropped
        AppDriver.grantCamera();
        // The camera permission is granted before the picture is tapped; item 1 of the dialog that
        // opens leads to the system chooser checked below.
        click(R.id.sign_up_info_imageview);
        pickInDialog(1);
        Activity login = screen();
        // Robolectric starts no real activity, so the chooser is answered by hand. The result
        // carries the file Uri of photo() back to the login activity.
        ShadowActivity.IntentForResult gallery = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadowOf(login).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        app.settle();
        app.follow();
        assertTrue(screen().getClass().getName(), screen() instanceof CropActivity);
        // The result must have led to CropActivity. Its choose button hands control back, and the
        // driver is then returned to the same login activity before the name fields are filled.
        click(R.id.edit_picture_choose);
        app.finishTo(login);
        app.follow();

        // The full name goes into one field, yet the server copy checked at the end has first_name
        // "Vera", so the name is split before it is sent.
        type(R.id.sign_up_info_firstname, "Vera Lynn");
        type(R.id.sign_up_info_password, "secret1");
        click(R.id.sign_up_info_next_button);
        // This matches the first candidate ApiServer.usernameSuggestions builds: first name plus
        // last name, cleaned to lowercase letters.
        assertEquals("veralynn", ((TextView) view(R.id.login_email)).getText().toString());
        // the next suggestion
        click(R.id.imgRefresh);
        // Only a change is asserted, not which name comes next. The value is kept to compare with
        // the username the server stored.
        String suggestion = ((TextView) view(R.id.login_email)).getText().toString();
        assertFalse(suggestion, suggestion.equals("veralynn"));
        // Time is moved on 1100 ms before the tap. The other flow B test shows the username
        // check's result only after such a wait.
        app.pass(1100);
        click(R.id.login_btn);

        assertTrue(screen().getClass().getName(), screen() instanceof FacebookFriendsActivity);
        JsonObject me = null;
        // the picture goes up on a queue of its own while the app moves on
        for (int wait = 0; wait < 50 && (me == null || me.get("profile_picture") == null); wait++) {
            Thread.sleep(100);
            me = app.call("GET", "/v110/user/" + Scorp.getInstance().getSavedUserId(screen()) + "/",
                    Scorp.getInstance().getToken(screen()), null);
        }
        assertEquals(suggestion, me.getAsJsonObject("user").get("username").getAsString());
        assertEquals("Vera", me.getAsJsonObject("user").get("first_name").getAsString());
        assertNotNull(me.toString(), me.get("profile_picture"));
    }

    @Test
    public void serverValidationsAndTheUsernameCheckStopTheSignUpInFlowB() throws Exception {
        app.signUp("walt");
        app.launch();
        click(R.id.signup_btn_email);
        // Next with an empty e-mail gives a dialog, while a taken e-mail gives an error on the
        // field's input layout.
        click(R.id.sign_up_email_next_button);
        assertEquals("Please enter your email address.", app.dialogText());
        type(R.id.sign_up_edit_email, "walt@example.com");
        click(R.id.sign_up_email_next_button);
        assertEquals("This e-mail address is already in use.", fieldError(R.id.sign_up_info_textinputlayout));

        type(R.id.sign_up_edit_email, "wanda@example.com");
        click(R.id.sign_up_email_next_button);
        type(R.id.sign_up_info_firstname, "Wanda");
        // "abc" is 3 characters, under the 6 required.
        type(R.id.sign_up_info_password, "abc");
        click(R.id.sign_up_info_next_button);
        assertEquals("Your password must be at least 6 characters.", fieldError(R.id.password_info_textinputlayout));

        type(R.id.sign_up_info_password, "secret1");
        click(R.id.sign_up_info_next_button);
        type(R.id.login_email, "walt");
        // The error is read only after 1100 ms pass, and the login button stays disabled while the
        // name is taken.
        app.pass(1100);
        assertEquals("This username is already taken.", fieldError(R.id.login_email_textInputLayout));
        assertFalse(view(R.id.login_btn).isEnabled());
        type(R.id.login_email, "wanda_w");
        app.pass(1100);
        click(R.id.login_btn);
        assertTrue(screen().getClass().getName(), screen() instanceof FacebookFriendsActivity);
        // The welcome call, made with the token the app saved, returns the username the account
        // really got.
        assertEquals("wanda_w", app.call("GET", "/v110/welcome/", Scorp.getInstance().getToken(screen()), null)
                .getAsJsonObject("user").get("username").getAsString());
    }

    @Test
    public void emailSignUpOpensTheAppOrShowsTheServerRefusalInFlowA() throws Exception {
        app.signUp("xena");
        // The flow A settings are stored before launch; login_ll and dialog item 1 then open the
        // one-screen form.
        storeFlowAClientVariables();
        app.launch();
        click(R.id.login_ll);
        pickInDialog(1);
        type(R.id.sign_up_edit_email, "xavier@example.com");
        type(R.id.sign_up_edit_username, "xena");
        type(R.id.sign_up_edit_password, "secret1");
        click(R.id.sign_up_btn);
        // A taken username comes back as a dialog and leaves the user on LoginActivity, so the
        // same form is corrected and sent again.
        assertEquals("This username is already taken.", app.dialogText());
        assertTrue(screen() instanceof LoginActivity);

        type(R.id.sign_up_edit_username, "xavier");
        click(R.id.sign_up_btn);
        assertTrue(screen().getClass().getName(), screen() instanceof FacebookFriendsActivity);
        // Logging in with the chosen name and password must return the user id the app saved,
        // which proves the account exists with that password.
        assertEquals(Scorp.getInstance().getSavedUserId(screen()),
                app.call("POST", "/v1/login/", null, "{\"username\":\"xavier\",\"password\":\"secret1\"}").get("user_id").getAsInt());
    }

    /** A picture in the phone's gallery. */
    private File photo() throws Exception {
        // Writes a 400x300 single-colour JPEG at quality 90 into the cache directory as me.jpg,
        // replacing any earlier copy. The stream is closed before the Uri is handed to the app, so
        // the file is complete when it is read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
