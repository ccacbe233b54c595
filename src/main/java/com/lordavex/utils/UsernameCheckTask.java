/*
 * Runnable that checks one username against a MockServer and reports the outcome to a
 * ResponseListener in the shape of a network reply. An invalid name becomes a VolleyError whose
 * response has status 400 and a Gson-encoded ErrorModel body; a valid one becomes a JSON success
 * string. The listener, username, type and server fields must be set before run is called.
 */
package com.lordavex.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;
import com.lordavex.network.RequestType;
import com.lordavex.network.ResponseListener;
import com.lordavex.network.responsemodels.ErrorModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class UsernameCheckTask implements Runnable {

    @Override
    public void run() {
        if (!server.isValidUsername(username))
        {
            ErrorModel model = new ErrorModel();
            model.message = "HATA !";
            model.error = new ArrayList<>();
            model.error.add(19);
            VolleyError error = new VolleyError(new NetworkResponse(400, new GsonBuilder().create().toJson(model).getBytes(), null, false));
            listener.onError(type, error);
        }else
        {
            JSONObject resp = new JSONObject();
            try {
                resp.put("message", "Username Valid");
                listener.onSuccess(type, resp.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    ResponseListener listener;
    String username;
    RequestType type;
    MockServer server;
}
