/*
 * Callback for request results, receiving either a response string or a Volley error, each tagged
 * with its request type.
 */
package com.lordavex.network;

import com.android.volley.VolleyError;

public interface ResponseListener {
    void onSuccess(RequestType type, String response);

    void onError(RequestType type, VolleyError error);
}
