/*
 * Opens CashoutActivity the way a host screen would, for a user who holds 1000 gift points, and
 * walks the withdraw flow. The flow is to pick an amount row, enter a Papara wallet if none is
 * saved, and confirm. Each test checks both what the screens show and what /v110/cashout/data
 * reports afterwards. setUp grants the points before it starts the activity, and the first
 * assertion expects the screen to show them at once.
 */
package com.lordavex.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E2: cash out gift points (CashoutActivity, joined through its intent, as a host screen starts it). */
@RunWith(RobolectricTestRunner.class)
public class CashoutTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private String token;

    @Before
    public void setUp() throws Exception {
        // ann is the user who cashes out. Her token is kept so her cash-out data can be read
        // straight from the server.
        token = app.settledUser("ann").get("token").getAsString();
        app.launch();
        int post = app.post(token, "dance", null).get("id").getAsInt();
        app.sendGift(app.signUp("bob").get("token").getAsString(), post, 3); // a crown: 1000 gift points for ann
        app.start(new Intent(app.current, CashoutActivity.class));
    }

    @Test
    public void giftPointsAreWithdrawnToTheSavedWallet() throws Exception {
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("1000", "Gift points", "Withdraw money")));
        app.current.findViewById(R.id.cashout_withdraw_money_button).performClick();
        Activity amounts = app.follow();

        pick(amounts, "10 TL"); // no wallet yet: its screen comes first
        saveWallet("1234567890");
        // Saving a valid 10-digit wallet closes the wallet screen.
        assertTrue(app.current.isFinishing());
        assertEquals("1234567890", wallet().get("wallet_id").getAsString());

        // With the wallet saved, the same row now withdraws at once. The points fall from 1000 to
        // 0, which shows the 10 TL option costs all 1000.
        pick(amounts, "10 TL");
        assertEquals("10 TL is on its way.", ShadowToast.getTextOfLatestToast());
        // The driver is pointed back at the amounts screen so that its texts are read, not those
        // of the closed wallet screen.
        app.current = amounts;
        assertTrue(app.texts().toString(), app.texts().contains("0"));
        assertEquals(0, app.call("GET", "/v110/cashout/data/", token, null).getAsJsonObject("cashout_screen")
                .getAsJsonObject("active_gift_points").get("points_integer").getAsInt());
    }

    @Test
    public void tooFewPointsAndAWalletNumberTheServerRefusesAreShown() throws Exception {
        app.current.findViewById(R.id.cashout_withdraw_money_button).performClick();
        Activity amounts = app.follow();

        // 50 TL needs more than the 1000 points held, so a dialog shows and the amounts screen
        // stays current.
        pick(amounts, "50 TL");
        assertEquals("You don't have enough gift points for this amount.", dialogText());
        assertTrue(app.current == amounts);

        pick(amounts, "10 TL");
        // Five digits fail the server's ten-digit check, so the wallet screen stays open and no
        // wallet is stored.
        saveWallet("12345");
        assertEquals("A Papara wallet number has 10 digits.", dialogText());
        assertFalse(app.current.isFinishing());
        assertEquals("", wallet().get("wallet_id").getAsString());
    }

    /** Taps the amount row that shows this cash value. */
    private void pick(Activity amounts, String cash) {
        // Only rows laid out as children are searched, and every matching row is clicked. If none
        // match, nothing is clicked, but the driver still settles and follows.
        RecyclerView list = amounts.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.cashout_cash_txtvalue)).getText().toString().equals(cash)) {
                list.getChildAt(i).performClick();
            }
        }
        app.settle();
        app.follow();
    }

    private void saveWallet(String number) {
        ((EditText) app.current.findViewById(R.id.edt_papara_wallet)).setText(number);
        // The save tap opens a confirmation dialog, and its positive button must be pressed before
        // anything is sent.
        app.current.findViewById(R.id.btn_papara_wallet).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    private JsonObject wallet() throws Exception {
        return app.call("GET", "/v110/cashout/data/", token, null).getAsJsonObject("cashout_papara_screen").getAsJsonObject("wallet");
    }

    private static String dialogText() {
        // Fails the test if the latest dialog is not showing. That dialog must be a
        // MaterialDialog, or the cast throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }
}
