/*
 * Extends the JSON response handler with upload listener and request manager fields.
 */
package com.lordavex.network;

import com.loopj.android.http.JsonHttpResponseHandler;

class UploadResponseHandler extends JsonHttpResponseHandler {

    RequestManager.UploadListener listener;
    RequestManager requestManager;
}
