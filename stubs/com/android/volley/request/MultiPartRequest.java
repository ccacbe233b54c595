// Stand-in for the Volley fork (VolleyPlus) addition com.android.volley.request.MultiPartRequest,
// built on Google Volley 1.2.1: a multipart/form-data request of string parameters and files, with
// its progress listener and headers set from outside. The whole body is built in memory and sent
// by Volley's stack at once, so the listener hears of the upload once, when the server has
// answered (transferred = total).
package com.android.volley.request;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * getBody writes each string parameter and then each file as a part opened by the boundary line,
 * closes with the final boundary and records the body's byte count. notifyUploaded later posts
 * that count as both transferred and total, and it is 0 if getBody has not run yet.
 */
public abstract class MultiPartRequest<T> extends Request<T> {

    public interface ProgressListener {
        void onProgress(long transferredBytes, long totalSize);
    }

    private final String boundary = "volley-" + UUID.randomUUID();
    private final Map<String, String> stringParams = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();
    private Map<String, String> headers = Collections.emptyMap();
    private ProgressListener progressListener;
    private boolean fixedStreamingMode;
    private long bodyLength;

    public MultiPartRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public void addStringParam(String name, String value) {
        stringParams.put(name, value);
    }

    public void addFile(String name, String filePath) {
        files.put(name, filePath);
    }

    public void setOnProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setFixedStreamingMode(boolean fixedStreamingMode) {
        this.fixedStreamingMode = fixedStreamingMode;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, String> param : stringParams.entrySet()) {
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n");
                write(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                write(out, param.getValue() + "\r\n");
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                File f = new File(file.getValue());
                String type = URLConnection.guessContentTypeFromName(f.getName());
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + f.getName() + "\"\r\n");
                write(out, "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
                InputStream in = new FileInputStream(f);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
            bodyLength = out.size();
            return out.toByteArray();
        } catch (IOException e) {
            throw new AuthFailureError("Cannot read a part of the multipart body", e);
        }
    }

    /**
     * Tells the progress listener (on the main thread, before the response is delivered) that
     * the whole body went out.
     */
    protected void notifyUploaded() {
        final ProgressListener listener = progressListener;
        final long total = bodyLength;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(total, total);
                }
            });
        }
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
