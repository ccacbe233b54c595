/*
 * Parses the answer of a coin-consume call into its success flag, boost status and errors.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ConsumeCoinResponse {

    public boolean success;
    public BoostStatus boost_status;
    public List<ErrorDetailedModel> errors;

    public ConsumeCoinResponse(String json) {
        // Gson fills a throwaway instance and its fields are copied over, since a constructor
        // cannot replace this object.
        ConsumeCoinResponse tmp = new GsonBuilder().create().fromJson(json, new TypeToken<ConsumeCoinResponse>() {
        }.getType());

        this.success = tmp.success;
        this.boost_status = tmp.boost_status;
        this.errors = tmp.errors;
    }
}
