/*
 * Parses the coin product list with Gson into a throwaway instance and copies its products; the
 * list is null when the answer has no products.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class CoinPurchaseList {

    public List<CoinPurchaseItem> products;

    public CoinPurchaseList(String json) {
        CoinPurchaseList tmp = new GsonBuilder().create().fromJson(json, new TypeToken<CoinPurchaseList>() {
        }.getType());

        this.products = tmp.products;
    }
}
