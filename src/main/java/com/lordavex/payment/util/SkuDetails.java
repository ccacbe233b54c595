package com.lordavex.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store offers it, from the store's JSON ("productId", "price",
 * "price_currency_code", "price_amount_micros").
 */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        price = object.optString("price");
        priceCurrencyCode = object.optString("price_currency_code");
        priceAmountMicros = object.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    /**
     * The formatted price, for example "$4.99".
     */
    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /**
     * The price in millionths of the currency unit: 4990000 for 4.99.
     */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
