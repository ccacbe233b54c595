// Stand-in for ThinDownloadManager (com.thin.downloadmanager): RetryPolicy (not served).
package com.thin.downloadmanager;

public interface RetryPolicy {
    /** Connect and read timeout of one attempt, in milliseconds. */
    int getCurrentTimeout();

    /** How many times a failed connection is tried again. */
    int getMaxRetries();
}
