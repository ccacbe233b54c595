/*
 * One coin product offered for purchase: SKU, id, value, active flag.
 */
package com.lordavex.network.responsemodels;

public class CoinPurchaseItem {
    public String product_sku;
    public int product_id;
    public String product_value;
    public boolean is_active;
}
