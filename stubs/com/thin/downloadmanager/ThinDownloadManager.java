// Stand-in for ThinDownloadManager (com.thin.downloadmanager): ThinDownloadManager (not served). It
// really downloads: each request is fetched over HTTP(S) on a worker thread with its custom
// headers, written to its destination path, and its listener hears progress, completion or
// failure on the main thread. A cancelled download fails with code 1008.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    static final int ERROR_FILE_ERROR = 1001;
    static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    static final int ERROR_HTTP_DATA_ERROR = 1004;
    static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThinDownloadManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadRequest> requests = new ArrayList<>();
    private boolean released;

    /**
     * Unlike the library, which queues requests by priority for a fixed set of dispatcher threads,
     * this stub ignores the request's priority. It starts each download at once on a cached pool
     * thread, so the number running at the same time has no limit.
     */
    public int add(final DownloadRequest request) {
        if (released) {
            throw new IllegalStateException("add() called on a released ThinDownloadManager");
        }
        request.downloadId = nextId.getAndIncrement();
        synchronized (requests) {
            requests.add(request);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
                synchronized (requests) {
                    requests.remove(request);
                }
            }
        });
        return request.downloadId;
    }

    public void cancelAll() {
        synchronized (requests) {
            for (DownloadRequest request : requests) {
                request.cancelled = true;
            }
        }
    }

    /**
     * Cancels what is still running; the manager takes no more requests.
     */
    public void release() {
        released = true;
        cancelAll();
    }

    private void download(DownloadRequest request) {
        int attempts = 0;
        while (true) {
            try {
                transfer(request);
                return;
            } catch (DownloadFailure failure) {
                failed(request, failure.code, failure.getMessage());
                return;
            } catch (IOException e) {
                if (request.cancelled) {
                    failed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    return;
                }
                // Unlike the library, this stub retries after any I/O error, and after the last
                // retry it fails with 1004. The library retries only after a timeout and then
                // fails with 1009. The stub also reads the same timeout on every attempt, never
                // calling a retry step that could lengthen it.
                if (attempts++ >= request.retryPolicy.getMaxRetries()) {
                    failed(request, ERROR_HTTP_DATA_ERROR, String.valueOf(e.getMessage()));
                    return;
                }
            }
        }
    }

    private void transfer(final DownloadRequest request) throws IOException, DownloadFailure {
        if (request.destinationUri == null || request.destinationUri.getPath() == null) {
            throw new DownloadFailure(ERROR_FILE_ERROR, "No destination");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        connection.setConnectTimeout(request.retryPolicy.getCurrentTimeout());
        connection.setReadTimeout(request.retryPolicy.getCurrentTimeout());
        // This stub leaves redirects to HttpURLConnection, which does not follow them between http
        // and https, and it never fails for too many redirects. The library follows redirects
        // itself and fails with 1005 after too many.
        connection.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> header : request.customHeaders.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new DownloadFailure(ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response: " + status);
            }
            final long total = connection.getContentLengthLong();
            File destination = new File(request.destinationUri.getPath());
            OutputStream out;
            try {
                out = new FileOutputStream(destination);
            } catch (IOException e) {
                throw new DownloadFailure(ERROR_FILE_ERROR, String.valueOf(e.getMessage()));
            }
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (request.cancelled) {
                        throw new DownloadFailure(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        progress(request, total, done, progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            connection.disconnect();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.downloadListener != null) {
                    request.downloadListener.onDownloadComplete(request.downloadId);
                }
                if (request.statusListener != null) {
                    request.statusListener.onDownloadComplete(request);
                }
            }
        });
    }

    private void progress(final DownloadRequest request, final long total, final long done, final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.downloadListener != null) {
                    request.downloadListener.onProgress(request.downloadId, total, done, progress);
                }
                if (request.statusListener != null) {
                    request.statusListener.onProgress(request, total, done, progress);
                }
            }
        });
    }

    private void failed(final DownloadRequest request, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.downloadListener != null) {
                    request.downloadListener.onDownloadFailed(request.downloadId, code, message);
                }
                if (request.statusListener != null) {
                    request.statusListener.onDownloadFailed(request, code, message);
                }
            }
        });
    }

    private static class DownloadFailure extends Exception {
        final int code;

        DownloadFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
