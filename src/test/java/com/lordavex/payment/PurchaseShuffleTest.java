/*
 * Tests the shuffle boost purchase screen against a stubbed billing service. The cases are a
 * purchase the store does not complete, one the app's signature check refuses, and one fed
 * straight to the activity's purchase listener. Each boost page is opened from the shuffle tab of
 * the main screen. Boost state is read back from /v110/boost/purchase_data with the mira account's
 * token. The staged billing purchase is set through static calls, so tearDown resets it after each
 * test.
 */
package com.lordavex.payment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.Chats;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.payment.util.IabResult;
import com.lordavex.payment.util.Purchase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseShuffleTest {

    /**
     * A completed purchase (purchaseState 0) of shuffle_boost_30m. Its purchaseToken is the key
     * the server stores the purchase under, so sending this string again counts as the same
     * purchase.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.lordavex\","
            + "\"productId\":\"shuffle_boost_30m\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
    /**
     * Sent as the signature together with PURCHASE; the app's own check rejects it, as the second
     * test shows.
     */
    private static final String SIGNATURE = "c2lnbmVk";

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Set by openBoostPage and used to find the shuffle strip on the main screen.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Clears the purchase staged with setPurchase so that it does not carry into the next
        // test.
        InAppBillingService.reset();
    }

    /** D4: the boost page shows the server's products; buying ends unpaid, the user is told, and no boost starts. */
    @Test
    public void boostPurchaseEndsUnpaidAndTellsTheUser() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        app.signUp("ann");
        Activity page = openBoostPage();
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(
                "Boost your shuffle", "Your profile shows first in everyone's shuffle while the boost lasts.", "Boost now")));
        assertTrue(app.texts().toString().contains("30 min") && app.texts().toString().contains("2 hours"));

        // Nothing is staged in the billing service here, so the buy ends in the app's failure
        // dialog with the progress dialog closed.
        page.findViewById(R.id.btn_purchase1).performClick();
        app.settle();
        assertTrue(dialogTexts().contains("The purchase could not be made Purchase failed."));
        assertFalse(((PurchaseShuffleActivity) page).progressDialog.isShowing());
        assertFalse(boostActive(me));
    }

    /**
     * D4: a purchase the store reports is refused by the signature check; one that passed it is
     * validated and consumed on the server, the boost starts, and the same purchase cannot be
     * used twice.
     */
    @Test
    public void verifiedPurchaseIsValidatedAndConsumedOnTheServer() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        app.signUp("ann");
        PurchaseShuffleActivity page = (PurchaseShuffleActivity) openBoostPage();
        // Staging a purchase makes the store report it, but the signature check then refuses it,
        // so no boost starts.
        InAppBillingService.setPurchase("inapp", PURCHASE, SIGNATURE);
        page.findViewById(R.id.btn_purchase1).performClick();
        app.settle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(
                "The purchase could not be made Signature verification failed for sku shuffle_boost_30m"));
        assertFalse(boostActive(me));

        // Calling the listener directly skips the signature check and sends the purchase to the
        // server to be validated and consumed.
        page.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("inapp", PURCHASE, SIGNATURE));
        app.settle();
        assertTrue(boostActive(me));
        assertEquals("Your boost has started!", ShadowToast.getTextOfLatestToast());
        // After 1 s of the 30-minute boost, the countdown reads 29:5x, and the same time heads the
        // first card of the shuffle strip.
        app.pass(1000);
        assertTrue(app.texts().toString(), app.texts().toString().matches(".*Your boost is active\nTime left: 29:5\\d min.*"));
        RecyclerView strip = main.findViewById(R.id.shuffle_recyclerView);
        assertTrue(AppDriver.texts(strip.getChildAt(0)).toString(), AppDriver.texts(strip.getChildAt(0)).get(0).matches("29:5\\d min"));

        // The same purchase is sent again. The server answers that it was already used and does
        // not extend the boost: the remaining time stays at most 1800 s, where a second 30 minutes
        // would give about 3600.
        InAppBillingService.setPurchase("inapp", PURCHASE, SIGNATURE);
        page.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("inapp", PURCHASE, SIGNATURE));
        app.settle();
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This purchase was already used."));
        assertTrue(app.call("GET", "/v110/boost/purchase_data/", Chats.token(me), null).getAsJsonObject("boost_status")
                .get("remaining_time").getAsInt() <= 1800);
    }

    /** D4: the server refuses a purchase the store has not completed, and the user is told. */
    @Test
    public void incompletePurchaseIsRefusedByTheServer() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        PurchaseShuffleActivity page = (PurchaseShuffleActivity) openBoostPage();
        // purchaseState 2 marks a purchase the store has not completed. The server refuses it, and
        // the app shows its coin message.
        String pending = PURCHASE.replace("\"purchaseState\":0", "\"purchaseState\":2");
        page.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("inapp", pending, SIGNATURE));
        app.settle();
        assertTrue(dialogTexts().contains("The coins could not be added to your account."));
        assertFalse(boostActive(me));
    }

    private Activity openBoostPage() {
        // Opens tab 1 of the main screen, waits 300 ms, taps Boost and returns the activity that
        // the tap started.
        main = Chats.openTab(app, 1);
        app.pass(300);
        app.tap("Boost");
        return app.follow();
    }

    private java.util.List<String> dialogTexts() {
        // Collects the texts in the whole window of the latest AlertDialog.
        return AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    private boolean boostActive(JsonObject user) throws Exception {
        // Reads the active flag from boost_status, using the given user's token.
        return app.call("GET", "/v110/boost/purchase_data/", Chats.token(user), null)
                .getAsJsonObject("boost_status").get("active").getAsBoolean();
    }
}
