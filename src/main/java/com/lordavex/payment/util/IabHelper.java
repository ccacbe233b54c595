/*
 * Wraps the billing service's static calls in posted operations. startSetup checks that in-app
 * billing is supported, and queryInventoryAsync gathers verified owned purchases and, if asked,
 * product details into an Inventory. launchPurchaseFlow and handleActivityResult carry one
 * purchase through to its listener, and consumeAsync consumes a purchase by its token. These
 * operations share the disposed flag, the asyncInProgress flag and a single pending-purchase slot
 * made of a request code and a listener.
 */
package com.lordavex.payment.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to the store's in-app billing service. Every operation answers on the main
 * thread through its listener, after the call has returned; isAsyncInProgress is true from the
 * start of an operation until just before its listener is called. A purchase counts only when
 * its signature verifies with the public key given to the constructor (X.509, base64); without a
 * key no purchase verifies.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * IabResult.isSuccess compares against this value alone, so every other code, including the
     * helper's own negative ones, counts as a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private final String packageName;
    private final String signatureBase64;
    /**
     * Every posted task runs through this one handler, so tasks run one at a time in the order
     * they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean debugLog = false;
    private boolean disposed = false;
    private boolean asyncInProgress = false;

    /**
     * -1 means no purchase flow is pending; launchPurchaseFlow sets it and handleActivityResult
     * resets it once the result is taken.
     */
    private int purchaseRequestCode = -1;
    /**
     * Listener of the pending purchase. Only one flow is held, so a second launch before the first
     * result replaces both the code and the listener.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        packageName = ctx.getApplicationContext().getPackageName();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A dispose before this task runs skips both the support check and the listener.
                if (disposed) return;
                int response = InAppBillingService.isBillingSupported(packageName, ITEM_TYPE_INAPP);
                // Any code other than 0 is passed to the listener unchanged as the result's
                // response.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Billing is not available."));
                    return;
                }
                logDebug("Setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Owned purchases whose signature does not verify are left out of the inventory. With
     * querySkuDetails, the details of the owned skus and of moreSkus are asked too.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // The service yields each owned item as a pair: index 0 is the signed purchase
                    // JSON and index 1 its signature.
                    for (String[] owned : InAppBillingService.getPurchases(packageName, ITEM_TYPE_INAPP)) {
                        if (verifyPurchase(owned[0], owned[1])) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, owned[0], owned[1]));
                        } else {
                            Log.w(TAG, "Purchase signature verification failed, purchase left out: " + owned[0]);
                        }
                    }
                    if (querySkuDetails) {
                        // The owned skus come only from purchases that passed verification, so
                        // details for an unverified item are asked only if moreSkus names it.
                        List<String> skus = inventory.getAllOwnedSkus(ITEM_TYPE_INAPP);
                        if (moreSkus != null) {
                            // Duplicates between the owned skus and moreSkus are not removed;
                            // details for a repeated sku simply overwrite the same map entry.
                            skus = new ArrayList<>(skus);
                            skus.addAll(moreSkus);
                        }
                        for (String details : InAppBillingService.getSkuDetails(packageName, ITEM_TYPE_INAPP, skus)) {
                            inventory.addSkuDetails(new SkuDetails(details));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed purchase or detail JSON anywhere fails the whole query: the
                    // listener gets IABHELPER_BAD_RESPONSE and a null inventory, not a partial
                    // one.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing the store's answer.");
                    inventory = null;
                }
                asyncInProgress = false;
                if (!disposed) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    /**
     * The outcome comes back through handleActivityResult with requestCode, as from the store's
     * purchase screen, and then goes to listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        asyncInProgress = true;
        // The request code and listener are stored before the service call, so the posted result
        // can be matched in handleActivityResult.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        logDebug("Launching purchase flow for " + sku);
        final Intent data = InAppBillingService.purchase(packageName, sku, ITEM_TYPE_INAPP, extraData);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null Intent is reported as RESULT_CANCELED, which handleActivityResult turns
                // into IABHELPER_USER_CANCELLED.
                handleActivityResult(requestCode, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
    }

    /**
     * Returns false when the result is not that of the pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving after the pending flow was taken or
        // disposed, return false and are left to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The pending slot is cleared before any listener call, so a repeated delivery of the same
        // result returns false instead of notifying twice.
        purchaseListener = null;
        purchaseRequestCode = -1;
        asyncInProgress = false;
        // After dispose the result is swallowed: true is returned, but no listener runs.
        if (disposed) {
            return true;
        }

        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
            return true;
        }

        String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
        // A missing response code defaults to success, so the outcome then rests on parsing and
        // the signature check.
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return true;
        }

        Purchase purchase;
        try {
            // Parsed before verification so that the failure result can name the sku and carry the
            // unverified purchase to the listener.
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing the purchase."), null);
            return true;
        }
        if (!verifyPurchase(purchaseData, signature)) {
            // Even on failure the listener receives the purchase object, so it must check the
            // result and not just the purchase before treating the purchase as bought.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Consumes by the token kept from the purchase JSON; the response code goes to the
                // listener unchanged, with a message naming the sku.
                int response = InAppBillingService.consumePurchase(packageName, purchase.getToken());
                IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(response, "Error consuming sku " + purchase.getSku());
                asyncInProgress = false;
                if (!disposed) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * After this no listener is called.
     */
    public void dispose() {
        // Dropping purchaseListener stops any pending purchase result from being matched. Tasks
        // already posted skip their listeners, though query and consume still make their service
        // calls.
        disposed = true;
        purchaseListener = null;
    }

    private boolean verifyPurchase(String signedData, String signature) {
        // An empty key, data or signature fails verification without touching the crypto classes.
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; a malformed base64 key raises
            // IllegalArgumentException, which is caught below as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON, which is why the
            // raw string, not a re-serialized object, is checked.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            Log.w(TAG, "Signature verification failed", e);
            return false;
        }
    }

    private void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
