/*
 * Parses a store purchase's JSON for its sku and token, while keeping the exact JSON and signature
 * for verification.
 */
package com.lordavex.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON ("productId", "purchaseToken", ...) and the
 * store's signature of that JSON.
 */
public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Kept verbatim because the signature covers these exact characters, and a re-serialized
        // JSONObject could differ.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // productId is required, so JSON without it throws JSONException; purchaseToken is
        // optional and falls back to an empty string.
        this.sku = json.getString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Package-private; IabHelper.consumeAsync reads it to consume the purchase.
     */
    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(type " + itemType + "): " + originalJson;
    }
}
