/*
 * Feed query model whose shsg value is taken from the Scorp singleton for the given context at
 * construction, while phs and meta keep their defaults until set.
 */
package com.lordavex.network.requestmodels;

import android.content.Context;

import com.lordavex.utils.Scorp;

import org.json.JSONObject;

public class FeedRequest extends QueryModel {
    public int phs;
    public int shsg;
    public JSONObject meta;

    public FeedRequest(Context context) {
        shsg = Scorp.getInstance().getShsg(context);
    }
}
