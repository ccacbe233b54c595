/*
 * Sends the app's HTTP calls through a shared Volley request queue and reports results to a
 * ResponseListener tagged with a RequestType. Each send method follows one path. When offline it
 * may show a non-cancelable retry dialog, then returns without calling the listener. Otherwise it
 * may show a blocking HUD, prefixes the path with the static base URL, attaches headers built at
 * send time, and enqueues the request. The callbacks dismiss the HUD and log the exchange. They
 * send most SSL handshake failures to a separate dialog and otherwise call onSuccess or onError.
 * Callers get the single instance through getInstance.
 */
package com.lordavex.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.joshdholtz.sentry.Sentry;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.network.requestmodels.QueryModel;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VolleyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton whose instance, context field and static base URL are process-wide state shared by
 * every caller.
 */
public class RequestManager {

    /**
     * Created lazily by the first getInstance call and then reused for the rest of the process.
     */
    private static RequestManager instance;
    /**
     * Built once in the constructor from the first context passed to getInstance, then sent as the
     * User-Agent header of every request.
     */
    private String userAgent;
    /**
     * Overwritten by every getInstance call, so it holds the latest caller's context. The send
     * methods use their own context parameter instead.
     */
    public Context context;
    /**
     * Prefix for every request path; a path "/users" becomes this base followed by "/users".
     * Because it is static and mutable, getInstance can replace it with the test base, and it
     * stays replaced for the rest of the process.
     */
    public static String ServerBaseURL = "https://api.socialapp.example/api";
    public static String ServerBaseURLTEST = "http://staging-env.example/api";
    /**
     * Holds the most recently built no-connection dialog. Each offline call replaces the reference
     * with a new dialog.
     */
    AlertDialog noConnectionDialog;

    /**
     * Returns the shared instance, creating it on the first call. Each call also refreshes the
     * stored context and, in dev mode, switches the base URL. Requests already enqueued keep the
     * full URL they were built with.
     */
    public static RequestManager getInstance(Context context) {
        if (instance == null)
            instance = new RequestManager(context);

        // Runs on every call, not only on creation, so the public context field always reflects
        // the last caller.
        instance.context = context;

        // Checked on every call. Once the base URL is switched to the test value, nothing here
        // switches it back, even if dev mode later reads false.
        if (TestConfigurations.isOnDevMode())
            ServerBaseURL = ServerBaseURLTEST;

        return instance;
    }

    /**
     * Private, so instances come only from getInstance. The User-Agent is fixed here from the
     * first context and never rebuilt.
     */
    private RequestManager(Context context) {
        initUserAgent(context);
    }

    /**
     * Issues a GET for the base URL plus url and passes the raw response text, unparsed, to
     * onSuccess. An SSL handshake failure ends at the SSL dialog with no listener call.
     */
    public void requestWithQuery(final RequestType requestType, QueryModel request, final boolean requireAuth,
                                 final String url, final boolean isFreezeUI, final Context context,
                                 final ResponseListener responseListener) {

        // While offline no request is made and the listener is not called. The caller hears back
        // only if the user taps retry and that attempt reaches the network.
        if (!Utils.isNetworkConnected(context)) {
            try {
                // The splash-time client-variables request skips the dialog entirely and returns
                // silently while offline.
                if (requestType != RequestType.CLIENT_VARIABLES_SPLASH) {
                    Activity activity = null;
                    // The dialog needs an activity window, so it is built on the application's
                    // current activity rather than the passed context. With no current activity,
                    // nothing is shown.
                    ScorpApplication scorpApplication = ScorpApplication.getInstance();
                    if (scorpApplication != null) {
                        activity = scorpApplication.getCurrentActivity();
                    }
                    if (activity != null) {
                        // Not cancelable, so back presses and outside taps do nothing. The retry
                        // button, which AlertDialog dismisses after its click, is the only way
                        // out.
                        noConnectionDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage(R.string.no_connection_try_again)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Retry re-enters this method with the same arguments, so
                                        // connectivity is checked again and a fresh dialog appears
                                        // if the device is still offline.
                                        requestWithQuery(requestType, request, requireAuth, url, isFreezeUI,
                                                context, responseListener);

                                    }
                                })
                                .create();
                        noConnectionDialog.setCancelable(false);
                        noConnectionDialog.show();
                    }
                }
            } catch (Exception ignored) {
            }
            return;
        }

        // The HUD shown here is dismissed only in the response or error callback. Any new path
        // added after enqueueing must also dismiss it.
        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        // Requests run asynchronously on the shared queue, and this method returns right after
        // enqueueing.
        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        // Captured once so the callbacks log the exact URL that was sent, even if the base URL
        // changes later.
        final String fullUrl = ServerBaseURL + url;

        // StringRequest hands back the body as text, so replies that are not JSON still reach
        // onSuccess.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, fullUrl,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        // The raw Listener type gives onResponse an Object parameter. This cast
                        // forwards to the typed overload below.
                        onResponse((String) o);
                    }

                    public void onResponse(String response) {
                        // The HUD is dismissed before delivery, so the listener runs with the UI
                        // already unblocked.
                        if (isFreezeUI) {
                            DialogManager.getInstance().dismissHud();
                        }

                        try {
                            // Records a breadcrumb with status 200 for every delivered response.
                            // The real status code is not read.
                            Sentry.addHttpBreadcrumb(fullUrl, "GET", 200);
                            // onSuccess runs before the logging parses the reply as a JSON object.
                            // A body that is not a JSON object only loses the log line. Exceptions
                            // thrown by the listener are also caught here.
                            responseListener.onSuccess(requestType, response.toString());
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE " + new JSONObject(response).toString(4));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A stack trace is printed only when a HUD was shown.
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }

                // The SSL branch is taken only when the error's cause is an SSLHandshakeException.
                // Every other error, including a null one, falls into the logging try and then
                // reaches onError.
                if (error == null || error.getCause() == null
                        || !(error.getCause() instanceof SSLHandshakeException))
                    try {
                        // An error without a networkResponse, such as a timeout, throws here and
                        // is swallowed, so it skips the log line but still reaches onError. A body
                        // that is not a JSON object also fails the parse and loses only the log
                        // line.
                        if (error.networkResponse.data != null)
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + (new JSONObject(new String(error.networkResponse.data))).toString(4));
                        else
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                    } catch (Exception ignored) {

                    }
                else {
                    // SSL handshake failures show their own dialog and return early, so the
                    // listener hears nothing for them.
                    DialogManager.getInstance().showSslErrorDialog(context);
                    return;
                }
                responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when it sends the request, so the auth token and network
                // type are read at send time, not at enqueue time.
                return RequestManager.this.getHeaders(requireAuth, context);
            }

        };

        // Enqueueing is the last step; nothing after this line waits for the result.
        requestQueue.add(jsonObjReq);
    }

    /**
     * Sends a POST built as a StringRequest with no body supplied here, so only the URL and
     * headers carry data. The raw reply text goes to onSuccess.
     */
    public void requestPost(final RequestType requestType, final boolean requireAuth, String url,
                            final boolean isFreezeUI, final Context context, final ResponseListener responseListener) {

        // Unlike the GET path, the offline dialog is shown for every request type and is not
        // wrapped in a try block.
        if (!Utils.isNetworkConnected(context)) {
            Activity activity = null;
            ScorpApplication scorpApplication = ScorpApplication.getInstance();
            if (scorpApplication != null) {
                activity = scorpApplication.getCurrentActivity();
            }
            if (activity != null) {
                noConnectionDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.no_connection_try_again)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Retry repeats the POST with the same arguments, rechecking
                                // connectivity first.
                                requestPost(requestType, requireAuth, url, isFreezeUI, context, responseListener);

                            }
                        })
                        .create();
                noConnectionDialog.setCancelable(false);
                noConnectionDialog.show();
            }
            return;
        }

        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        final String fullUrl = ServerBaseURL + url;

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, fullUrl,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onResponse((String) o);
                    }

                    public void onResponse(String response) {
                        if (isFreezeUI) {
                            DialogManager.getInstance().dismissHud();
                        }
                        try {
                            // As in the GET path, the breadcrumb always records status 200 and
                            // onSuccess runs before the JSON log parse. Here a failure in either
                            // one is swallowed without a stack trace.
                            Sentry.addHttpBreadcrumb(fullUrl, "POST", 200);
                            responseListener.onSuccess(requestType, response.toString());

                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE " + new JSONObject(response).toString(4));
                        } catch (Exception ignored) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }

                // Same error routing as the GET path: SSL handshake causes end at the SSL dialog.
                // Everything else is logged when possible and then sent to onError.
                if (error == null || error.getCause() == null
                        || !(error.getCause() instanceof SSLHandshakeException))
                    try {
                        if (error.networkResponse.data != null)
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + (new JSONObject(new String(error.networkResponse.data))).toString(4));
                        else
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                    } catch (Exception ignored) {

                    }
                else {
                    DialogManager.getInstance().showSslErrorDialog(context);
                    return;
                }

                responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from getHeaders, so the stored token is read when the request is
                // sent.
                return RequestManager.this.getHeaders(requireAuth, context);
            }

        };

        requestQueue.add(jsonObjReq);
    }

    /**
     * Serializes any object with Gson, converts it to a JSONObject and POSTs it. The reply must
     * parse as a JSON object and reaches onSuccess re-serialized as text. JSONException is thrown
     * when the Gson output is not a JSON object. For example, a null argument is written as null,
     * and a collection is written as an array.
     */
    public void requestPostObject(final RequestType requestType, Object request, final boolean requireAuth,
                                  final String url, final boolean isFreezeUI, final Context context,
                                  final ResponseListener responseListener) throws JSONException {

        if (!Utils.isNetworkConnected(context)) {
            Activity activity = null;
            ScorpApplication scorpApplication = ScorpApplication.getInstance();
            if (scorpApplication != null) {
                activity = scorpApplication.getCurrentActivity();
            }
            if (activity != null) {
                noConnectionDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.no_connection_try_again)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The retry path cannot rethrow the checked JSONException. A
                                    // conversion failure on retry only prints a stack trace, and
                                    // the listener is never called.
                                    requestPostObject(requestType, request, requireAuth, url, isFreezeUI, context, responseListener);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                        .create();
                noConnectionDialog.setCancelable(false);
                noConnectionDialog.show();
            }
            return;
        }

        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        // A default Gson omits null fields and applies no naming policy, so keys match the Java
        // field names. A model with name null and age 3 becomes {"age":3}.
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(request);
        // Conversion happens before enqueueing, so a JSONException here leaves the method before
        // any request is sent.
        JSONObject jsonRequest = new JSONObject(json);

        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        final String fullUrl = ServerBaseURL + url;
        // JsonObjectRequest sends the JSON as the body and parses the reply as a JSON object. A
        // reply that does not parse, including an empty one, arrives in the error listener as a
        // ParseError.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, fullUrl, jsonRequest,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onResponse((JSONObject) o);
                    }

                    public void onResponse(JSONObject response) {
                        // The HUD is dismissed before logging and delivery, so the listener runs
                        // with it already gone.
                        if (isFreezeUI)
                            DialogManager.getInstance().dismissHud();

                        try {
                            // Logging runs before onSuccess and sits in its own try, so a logging
                            // failure cannot stop delivery.
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE \n" + response.toString(4));
                        } catch (Exception ignored) {
                        }

                        // This call sits outside any try block, so an exception thrown by the
                        // listener is not caught in this class.
                        responseListener.onSuccess(requestType, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }

                // For non-SSL errors, the status and raw body text are logged when a response
                // exists. Without one, the status lookup throws and the catch logs a short generic
                // line instead.
                if (error == null || error.getCause() == null
                        || !(error.getCause() instanceof SSLHandshakeException))
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null)
                        LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + new String(error.networkResponse.data));
                    else
                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                        } catch (Exception e) {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST ERROR" + fullUrl + "\n");
                        }
                else {
                    DialogManager.getInstance().showSslErrorDialog(context);
                    return;
                }

                // Every non-SSL failure, ParseError included, goes to onError. Unlike
                // requestPostJson, nothing here is turned into a success.
                responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestManager.this.getHeaders(requireAuth, context);
            }

        };

        requestQueue.add(jsonObjReq);
    }

    /**
     * POSTs a ready JSONObject and returns the reply re-serialized as text. Unlike
     * requestPostObject, some failures are converted into a success carrying "{}".
     */
    public void requestPostJson(final RequestType requestType, JSONObject request, final boolean requireAuth,
                                final String url, final boolean isFreezeUI, final Context context,
                                final ResponseListener responseListener) {

        if (!Utils.isNetworkConnected(context)) {

            // Device registration fails silently while offline, with no dialog and no callback.
            if (requestType != RequestType.DEVICE_REGISTER) {
                Activity activity = null;
                ScorpApplication scorpApplication = ScorpApplication.getInstance();
                if (scorpApplication != null) {
                    activity = scorpApplication.getCurrentActivity();
                }
                if (activity != null) {
                    noConnectionDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.error)
                            .setMessage(R.string.no_connection_try_again)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // Retry resends the same JSONObject instance, so any
                                        // changes the caller made to it since the first call are
                                        // sent too.
                                        requestPostJson(requestType, request, requireAuth, url, isFreezeUI, context, responseListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .create();
                    noConnectionDialog.setCancelable(false);
                    noConnectionDialog.show();
                }
            }
            return;
        }

        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        final String fullUrl = ServerBaseURL + url;
        // Volley turns the JSONObject into text when this request is constructed. Changes made to
        // the object after this line do not affect what is sent.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, fullUrl, request,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onResponse((JSONObject) o);
                    }

                    public void onResponse(JSONObject response) {
                        // The HUD is dismissed first, so the listener runs with the UI unblocked.
                        if (isFreezeUI)
                            DialogManager.getInstance().dismissHud();

                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE \n" + response.toString(4));
                        } catch (Exception ignored) {
                        }

                        // Not guarded by a try, so listener exceptions propagate out of this
                        // callback.
                        responseListener.onSuccess(requestType, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }

                // SSL handshake causes end at the SSL dialog. Other errors are logged with their
                // body when one exists, or with a generic line when there is no response.
                if (error == null || error.getCause() == null
                        || !(error.getCause() instanceof SSLHandshakeException))
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null)
                        LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + new String(error.networkResponse.data));
                    else
                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                        } catch (Exception e) {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST ERROR" + fullUrl + "\n");
                        }
                else {
                    DialogManager.getInstance().showSslErrorDialog(context);
                    return;
                }

                // A null error, a parse error, or an error whose a.a equals 200, is still handed
                // to onSuccess with "{}". Listeners get parseable JSON on that path; every other
                // failure goes to onError.
                if (error == null || error instanceof ParseError
                        || (error.networkResponse != null && error.networkResponse.statusCode == 200))
                    responseListener.onSuccess(requestType, "{}");
                else
                    responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built at send time from the stored token.
                return RequestManager.this.getHeaders(requireAuth, context);
            }

        };

        requestQueue.add(jsonObjReq);
    }

    /**
     * Same flow as requestPostJson, including the "{}" success for parse errors. It authenticates
     * with the token passed in rather than the stored one.
     */
    public void requestPostWithToken(final RequestType requestType, final String token, JSONObject request,
                                     final boolean requireAuth, final String url, final boolean isFreezeUI, final Context context,
                                     final ResponseListener responseListener) {

        if (!Utils.isNetworkConnected(context)) {
            Activity activity = null;
            ScorpApplication scorpApplication = ScorpApplication.getInstance();
            if (scorpApplication != null) {
                activity = scorpApplication.getCurrentActivity();
            }
            if (activity != null) {
                noConnectionDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.no_connection_try_again)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Retry reuses the token value captured at the first call.
                                    requestPostWithToken(requestType, token, request, requireAuth, url, isFreezeUI, context, responseListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                        .create();
                noConnectionDialog.setCancelable(false);
                noConnectionDialog.show();
            }
            return;
        }

        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        final String fullUrl = ServerBaseURL + url;

        // The JSON body is fixed when the request is constructed. Later edits to the object are
        // not sent.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, fullUrl, request,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onResponse((JSONObject) o);
                    }

                    public void onResponse(JSONObject response) {
                        if (isFreezeUI)
                            DialogManager.getInstance().dismissHud();

                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE \n" + response.toString(4));
                        } catch (Exception ignored) {
                        }

                        responseListener.onSuccess(requestType, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }

                if (error == null || error.getCause() == null
                        || !(error.getCause() instanceof SSLHandshakeException))
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null)
                        LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + new String(error.networkResponse.data));
                    else
                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                        } catch (Exception e) {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST ERROR" + fullUrl + "\n");
                        }
                else {
                    DialogManager.getInstance().showSslErrorDialog(context);
                    return;
                }

                // Mirrors requestPostJson: a null error, a ParseError, or an error carrying status
                // 200 is reported as success with "{}". Everything else goes to onError.
                if (error == null || error instanceof ParseError
                        || (error.networkResponse != null && error.networkResponse.statusCode == 200))
                    responseListener.onSuccess(requestType, "{}");
                else
                    responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Uses getHeadersWithToken, so the Authorization header carries the token
                // argument.
                return getHeadersWithToken(requireAuth, context, token);
            }

        };

        requestQueue.add(jsonObjReq);
    }

    /**
     * PATCH with a JSON body. Unlike the other methods, it has no SSL branch and reports parse
     * failures as success.
     */
    public void patch(final RequestType requestType, JSONObject request, final boolean requireAuth,
                      final String url, final boolean isFreezeUI, final Context context,
                      final ResponseListener responseListener) {

        // Unlike the other methods, the dialog is built on the passed context directly, with no
        // current-activity lookup and no null check. The context must therefore be able to host a
        // dialog window, as an activity can.
        if (!Utils.isNetworkConnected(context)) {
            noConnectionDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(R.string.no_connection_try_again)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Retry repeats the PATCH with the same arguments and the same
                                // context.
                                patch(requestType, request, requireAuth, url, isFreezeUI, context, responseListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .create();
            noConnectionDialog.setCancelable(false);
            noConnectionDialog.show();
            return;
        }

        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        final String fullUrl = ServerBaseURL + url;
        // Body and reply handling match the JSON POST methods: the reply must parse as a JSON
        // object, or it arrives as a ParseError.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PATCH, fullUrl, request,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onResponse((JSONObject) o);
                    }

                    public void onResponse(JSONObject response) {
                        // The HUD is dismissed before delivery, as in the other JSON methods.
                        if (isFreezeUI)
                            DialogManager.getInstance().dismissHud();

                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE \n" + response.toString(4));
                        } catch (Exception ignored) {
                        }

                        responseListener.onSuccess(requestType, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }
                // Logs the status and body when the error carries a response. Without one, the
                // status lookup throws and the catch writes a generic line.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null)
                    LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + new String(error.networkResponse.data));
                else
                    try {
                        LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                    } catch (Exception e) {
                        LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST ERROR" + fullUrl + "\n");
                    }

                // A parse error ends here with an empty string; every other failure goes to
                // onError. An empty string is not valid JSON, unlike the "{}" used by
                // requestPostJson.
                if (error instanceof ParseError)
                    responseListener.onSuccess(requestType, "");
                else
                    responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built at send time from the stored token.
                return RequestManager.this.getHeaders(requireAuth, context);
            }

        };

        requestQueue.add(jsonObjReq);
    }

    /**
     * DELETE with a JSON body. Parse failures are reported through onSuccess with an empty
     * string.
     */
    public void delete(final RequestType requestType, JSONObject request, final boolean requireAuth,
                       final String url, final boolean isFreezeUI, final Context context,
                       final ResponseListener responseListener) {

        // Offline handling matches the POST methods: the dialog appears on the current activity if
        // there is one, and the listener gets no callback.
        if (!Utils.isNetworkConnected(context)) {
            Activity activity = null;
            ScorpApplication scorpApplication = ScorpApplication.getInstance();
            if (scorpApplication != null) {
                activity = scorpApplication.getCurrentActivity();
            }
            if (activity != null) {
                noConnectionDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.no_connection_try_again)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Retry repeats the DELETE with the same arguments.
                                    delete(requestType, request, requireAuth, url, isFreezeUI, context, responseListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                        .create();
                noConnectionDialog.setCancelable(false);
                noConnectionDialog.show();
            }
            return;
        }

        if (isFreezeUI) {
            DialogManager.getInstance().showHud(context);
        }

        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        final String fullUrl = ServerBaseURL + url;
        // JsonObjectRequest sends the JSON body with the DELETE method as well. The reply is
        // parsed as a JSON object like the other JSON methods.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.DELETE, fullUrl, request,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onResponse((JSONObject) o);
                    }

                    public void onResponse(JSONObject response) {
                        if (isFreezeUI)
                            DialogManager.getInstance().dismissHud();

                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE \n" + response.toString(4));
                        } catch (Exception ignored) {
                        }

                        responseListener.onSuccess(requestType, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFreezeUI) {
                    DialogManager.getInstance().dismissHud();
                    error.printStackTrace();
                }

                // SSL handshake causes end at the SSL dialog without a listener call, as in the
                // POST methods.
                if (error == null || error.getCause() == null
                        || !(error.getCause() instanceof SSLHandshakeException))
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null)
                        LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode + " \n" + new String(error.networkResponse.data));
                    else
                        try {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST " + fullUrl + "\nRESPONSE ERROR CODE " + error.networkResponse.statusCode);
                        } catch (Exception e) {
                            LogManager.getInstance().logDebug("HTTP", "HTTP REQUEST ERROR" + fullUrl + "\n");
                        }
                else {
                    DialogManager.getInstance().showSslErrorDialog(context);
                    return;
                }

                // A parse error, such as an empty reply, is reported as success with an empty
                // string; every other non-SSL failure goes to onError.
                if (error instanceof ParseError)
                    responseListener.onSuccess(requestType, "");
                else
                    responseListener.onError(requestType, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestManager.this.getHeaders(requireAuth, context);
            }

        };
        // Enqueued without waiting; results arrive only through the two callbacks above.
        requestQueue.add(jsonObjReq);
    }

    /**
     * Builds the header map for every request except those from requestPostWithToken. It runs at
     * send time, so each attempt reads current values. Authorization is added only when auth is
     * required and a token is stored; a token abc gives "Token abc".
     */
    public Map<String, String> getHeaders(boolean requireAuth, Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();

        // Set on every request, including the GET and body-less POST requests built here.
        headers.put("Content-Type", "application/json;charset=UTF-8");

        // getToken is called twice, once for the null check and once for the value.
        if (requireAuth && Scorp.getInstance().getToken(context) != null)
            headers.put("Authorization", "Token " + Scorp.getInstance().getToken(context));

        // Always set, since initUserAgent assigns the field before anything that can fail.
        headers.put("User-Agent", userAgent);
        headers.put("DEVICE-ID", Scorp.getInstance().getUuid(context));
        headers.put("Client-Lang", Locale.getDefault().getLanguage());
        // A network type of "?" is treated as unknown, and the header is omitted.
        String networkType = Utils.getInstance().getNetworkType(context);
        if (!(networkType.equals("?")))
            headers.put("Network-Type", networkType);

        // Read on every call. The header is left out when the system returns null or an empty id.
        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if ((androidId != null) && !androidId.isEmpty()) {
            headers.put("Android-Id", androidId);
        }
        return headers;
    }

    /**
     * Same headers as getHeaders, but Authorization uses the given token. It is added only when
     * auth is required and that token is non-null; the stored token is never read.
     */
    private Map<String, String> getHeadersWithToken(boolean requireAuth, Context context, String token) {
        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/json;charset=UTF-8");

        if (requireAuth && token != null)
            headers.put("Authorization", "Token " + token);

        headers.put("User-Agent", userAgent);
        headers.put("DEVICE-ID", Scorp.getInstance().getUuid(context));
        headers.put("Client-Lang", Locale.getDefault().getLanguage());
        String networkType = Utils.getInstance().getNetworkType(context);
        if (!(networkType.equals("?")))
            headers.put("Network-Type", networkType);

        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if ((androidId != null) && !androidId.isEmpty()) {
            headers.put("Android-Id", androidId);
        }
        return headers;
    }

    /**
     * Builds a User-Agent of the form SocialApp/versionName (model; Android release;
     * Scale/densityDpi). For example, a 480 dpi screen gives Scale/480.
     */
    private void initUserAgent(Context context) {
        try {
            // Assigned first, so the field already holds a value before the package lookup.
            userAgent = "SocialApp/";
            PackageManager packageManager = context.getPackageManager();
            // Looks up this app's own package. If that lookup fails with NameNotFoundException,
            // the version falls back to 0.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            userAgent += packageInfo.versionName + " (" + android.os.Build.MODEL + "; " + "Android " +
                    Build.VERSION.RELEASE + "; Scale/" +
                    context.getResources().getDisplayMetrics().densityDpi + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback keeps the same shape with version 0. Without a context, it drops the
            // Scale part.
            if (context != null)
                userAgent = "SocialApp/0 (" + android.os.Build.MODEL + "; " + "Android " +
                        Build.VERSION.RELEASE + "; Scale/" + context.getResources().getDisplayMetrics().densityDpi + ")";
            else
                userAgent = "SocialApp/0 (" + android.os.Build.MODEL + "; " + "Android " +
                        Build.VERSION.RELEASE + ";)";
            e.printStackTrace();
        }
    }

    /**
     * Empty marker type that declares no callbacks.
     */
    public interface UploadListener {

    }
}
