// Stand-in for the Google Play Store's in-app billing service (com.android.vending.billing,
// In-app Billing API version 3), which the app's IabHelper talks to. Plain: billing is available,
// no product is known and nothing is owned, so every purchase flow ends unpaid: answered "item
// unavailable" for a product the store does not know, cancelled for one it knows.
// Only a test's own call changes that: setPurchase makes the store own a purchase (it is then
// reported by getPurchases, returned by a purchase flow for its sku and removed by
// consumePurchase), addProduct gives a product's details, reset forgets both.
package com.android.vending.billing;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {

    private static final String TAG = "InAppBillingService";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final List<OwnedPurchase> purchases = new ArrayList<>();
    private static final Map<String, String> products = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    public static synchronized int isBillingSupported(String packageName, String itemType) {
        Log.d(TAG, "isBillingSupported " + packageName + " " + itemType);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Details JSON of each asked sku that a test added; none otherwise.
     */
    public static synchronized List<String> getSkuDetails(String packageName, String itemType, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Log.d(TAG, "getSkuDetails " + skus + ": " + details.size() + " known");
        return details;
    }

    /**
     * {purchase JSON, signature} of each owned purchase of the type.
     */
    public static synchronized List<String[]> getPurchases(String packageName, String itemType) {
        List<String[]> owned = new ArrayList<>();
        for (OwnedPurchase purchase : purchases) {
            if (purchase.itemType.equals(itemType)) {
                owned.add(new String[]{purchase.json, purchase.signature});
            }
        }
        Log.d(TAG, "getPurchases " + itemType + ": " + owned.size() + " owned");
        return owned;
    }

    /**
     * The result data of a purchase flow for the sku, as the store's purchase screen returns it:
     * the purchase a test set, else a response code that says why nothing was bought, or null
     * when the flow ends cancelled.
     */
    public static synchronized Intent purchase(String packageName, String sku, String itemType, String developerPayload) {
        for (OwnedPurchase purchase : purchases) {
            if (purchase.itemType.equals(itemType) && purchase.sku.equals(sku)) {
                Log.d(TAG, "purchase " + sku + ": returns the purchase a test set");
                return new Intent()
                        .putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                        .putExtra(INAPP_PURCHASE_DATA, purchase.json)
                        .putExtra(INAPP_DATA_SIGNATURE, purchase.signature);
            }
        }
        if (!products.containsKey(sku)) {
            Log.d(TAG, "purchase " + sku + ": not a product of this store, nothing paid");
            return new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        Log.d(TAG, "purchase " + sku + ": cancelled, nothing paid");
        return null;
    }

    public static synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (Iterator<OwnedPurchase> iterator = purchases.iterator(); iterator.hasNext(); ) {
            if (iterator.next().token.equals(purchaseToken)) {
                iterator.remove();
                Log.d(TAG, "consumePurchase " + purchaseToken);
                return BILLING_RESPONSE_RESULT_OK;
            }
        }
        Log.d(TAG, "consumePurchase " + purchaseToken + ": not owned");
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /**
     * For tests: the store owns this purchase from now on. purchaseJson holds at least
     * "productId" and "purchaseToken".
     */
    public static synchronized void setPurchase(String itemType, String purchaseJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        purchases.add(new OwnedPurchase(itemType, purchaseJson, signature, json.getString("productId"), json.getString("purchaseToken")));
    }

    /**
     * For tests: the store offers this product. detailsJson holds at least "productId".
     */
    public static synchronized void addProduct(String detailsJson) throws JSONException {
        products.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
    }

    /**
     * For tests: back to nothing known and nothing owned.
     */
    public static synchronized void reset() {
        purchases.clear();
        products.clear();
    }

    private static final class OwnedPurchase {
        final String itemType;
        final String json;
        final String signature;
        final String sku;
        final String token;

        OwnedPurchase(String itemType, String json, String signature, String sku, String token) {
            this.itemType = itemType;
            this.json = json;
            this.signature = signature;
            this.sku = sku;
            this.token = token;
        }
    }
}
