/*
 * Likers query model holding a JSON meta object that is supplied at construction.
 */
package com.lordavex.network.requestmodels;

import org.json.JSONObject;

public class LikersRequest extends QueryModel {
    public JSONObject meta;

    public LikersRequest(JSONObject meta) {
        this.meta = meta;
    }
}
