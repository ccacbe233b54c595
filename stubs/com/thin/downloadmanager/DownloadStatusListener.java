// Stand-in for ThinDownloadManager (com.thin.downloadmanager): DownloadStatusListener (not served),
// the listener keyed by download id.
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
