// Stand-in for ThinDownloadManager (com.thin.downloadmanager): DefaultRetryPolicy (not served):
// 5 s timeout, one retry.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {
    @Override
    public int getCurrentTimeout() {
        return 5000;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }
}
