package com.lordavex.network;

import com.loopj.android.http.a_2;

/**
 * Carries an upload listener and its RequestManager; nothing here assigns either.
 */
class UploadResponseHandler extends a_2 {

    RequestManager.UploadListener listener;
    RequestManager requestManager;
}
