/*
 * These tests cover log-in with a username or e-mail and a password, and the forgotten-password
 * form, on both login screens. Flow B is the default LoginActivityType1, reached through
 * login_btn_email. Flow A is LoginActivity, reached after storeFlowAClientVariables through
 * login_ll and the first entry of its list dialog. Each test first checks the error dialog for bad
 * input, then shows a correct entry landing on topic category selection or the reset-mail message.
 */
package com.lordavex.login;

import com.lordavex.R;
import com.lordavex.activities.LoginActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.utils.Scorp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A3, A7 log-in with e-mail and password, A4 forgot password; flows B and A. */
public class EmailLoginTest extends LoginTestBase {

    @Test
    public void emailLogInOpensTheAppAndRefusesAnEmptyFieldAndAWrongPasswordInFlowB() throws Exception {
        // signUp creates the account on the server; the later successful log-in shows its password
        // is secret1.
        int userId = app.signUp("rosa").get("user_id").getAsInt();
        app.launch();
        click(R.id.login_btn_email);

        // With both fields empty, flow B reports the username rule, so the username is validated
        // before the password.
        click(R.id.login_btn);
        assertEquals("Usernames may use only letters, numbers, dots and underscores.", app.dialogText());
        type(R.id.login_email, "rosa");
        type(R.id.login_password, "secret2");
        click(R.id.login_btn);
        assertEquals("The username or password is wrong.", app.dialogText());
        // A wrong password keeps the login screen and stores no current user.
        assertTrue(screen() instanceof LoginActivityType1);
        assertNull(Scorp.getInstance().getCurrentUser(screen()));

        // Only the password is retyped; the username field still holds "rosa".
        type(R.id.login_password, "secret1");
        click(R.id.login_btn);
        assertTrue(screen().getClass().getName(), screen() instanceof TopicCategorySelectionActivity);
        assertEquals(userId, Scorp.getInstance().getWelcomeResponse(screen()).user_id);
    }

    @Test
    public void emailLogInOpensTheAppAndRefusesAnEmptyFieldAndAWrongPasswordInFlowA() throws Exception {
        int userId = app.signUp("sam").get("user_id").getAsInt();
        storeFlowAClientVariables();
        app.launch();
        // login_ll opens a list dialog whose entry 0 leads to the log-in form; OnboardingTest uses
        // entry 1 for sign-up.
        click(R.id.login_ll);
        pickInDialog(0);

        // Flow A accepts the e-mail address, and with only the password missing it asks for the
        // password.
        type(R.id.login_email, "sam@example.com");
        click(R.id.login_btn);
        assertEquals("Please enter your password.", app.dialogText());
        type(R.id.login_password, "wrong1");
        click(R.id.login_btn);
        assertEquals("The username or password is wrong.", app.dialogText());
        assertTrue(screen() instanceof LoginActivity);

        type(R.id.login_password, "secret1");
        click(R.id.login_btn);
        assertTrue(screen().getClass().getName(), screen() instanceof TopicCategorySelectionActivity);
        // Flow A is checked through the saved user id rather than the welcome response.
        assertEquals(userId, Scorp.getInstance().getSavedUserId(screen()));
    }

    @Test
    public void forgotPasswordSendsTheMailOrSaysThereIsNoSuchUserInFlowB() throws Exception {
        app.signUp("tess");
        app.launch();
        click(R.id.login_btn_email);
        click(R.id.login_forgot_password);

        // Flow B's reset form takes a username, so an unknown one gets the "no account" message.
        type(R.id.login_email, "nobody");
        click(R.id.login_btn);
        assertEquals("No account was found with this username.", app.dialogText());
        type(R.id.login_email, "tess");
        click(R.id.login_btn);
        assertEquals("We sent you an email to reset your password.", app.dialogText());
    }

    @Test
    public void forgotPasswordSendsTheMailOrSaysThereIsNoSuchUserInFlowA() throws Exception {
        app.signUp("uma");
        storeFlowAClientVariables();
        app.launch();
        click(R.id.login_ll);
        pickInDialog(0);
        click(R.id.login_forgot_password);

        type(R.id.login_email, "nobody");
        click(R.id.login_btn);
        assertEquals("No account was found with this username.", app.dialogText());
        // Flow A resets by e-mail address, yet an unknown entry still gets the username wording.
        type(R.id.login_email, "uma@example.com");
        click(R.id.login_btn);
        assertEquals("We sent you an email to reset your password.", app.dialogText());
    }
}
