// Stand-in for ThinDownloadManager (com.thin.downloadmanager): DownloadRequest (not served). What
// to download, where to write it, and whom to tell.
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadRequest {

    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    final Map<String, String> customHeaders = new LinkedHashMap<>();
    RetryPolicy retryPolicy = new DefaultRetryPolicy();
    Uri destinationUri;
    Priority priority = Priority.NORMAL;
    DownloadStatusListener downloadListener;
    DownloadStatusListenerV1 statusListener;
    int downloadId;
    volatile boolean cancelled;

    /**
     * Unlike the library, whose constructor rejects a null Uri and any scheme but http or https,
     * this stub takes any Uri without a check.
     */
    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        customHeaders.put(key, value);
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.downloadListener = listener;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.statusListener = listener;
        return this;
    }
}
