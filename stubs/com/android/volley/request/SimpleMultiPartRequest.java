// Stand-in for the Volley fork (VolleyPlus) addition com.android.volley.request.SimpleMultiPartRequest,
// built on Google Volley 1.2.1: a MultiPartRequest whose answer is the response body as a String.
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Parsing first posts upload-complete progress, then decodes the body in the headers' charset, or
 * the platform default if unsupported.
 */
public class SimpleMultiPartRequest extends MultiPartRequest<String> {
    private final Response.Listener<String> listener;

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        notifyUploaded();
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
