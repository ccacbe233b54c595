/*
 * Purchase-validation payload pairing a purchase token and developer payload with a numeric
 * product id, all set in the constructor.
 */
package com.lordavex.network.requestmodels;

public class ValidatePurchaseRequest {
    public String token;
    public int product_id;
    public String developer_payload;

    public ValidatePurchaseRequest(String token, int product_id, String developer_payload) {
        this.token = token;
        this.product_id = product_id;
        this.developer_payload = developer_payload;
    }
}
