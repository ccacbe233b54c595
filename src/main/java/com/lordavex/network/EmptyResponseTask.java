/*
 * Reports success to its listener with an empty JSON object string whenever it is run.
 */
package com.lordavex.network;

import org.json.JSONObject;

class EmptyResponseTask implements Runnable {
    ScorpApi scorpApi;
    ScorpApi.GenericResponseListener listener;

    @Override
    public void run() {
        listener.GenericResponseSuccess(new JSONObject().toString());
    }
}
