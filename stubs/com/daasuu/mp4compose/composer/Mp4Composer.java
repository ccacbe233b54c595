// Stand-in for Mp4Composer (com.daasuu.mp4compose): composer.Mp4Composer (not served). Plain: the
// filters change nothing, so composing copies the source file to the destination on a worker
// thread and then reports progress 1.0 and completion, or the failure.
package com.daasuu.mp4compose.composer;

import com.daasuu.mp4compose.filter.GlFilter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In this stub, start copies the source file byte for byte to the destination on a new thread and
 * ignores the filter, unlike Mp4Composer, which re-encodes the video through it; the listener gets
 * progress once, at 1.0, then onCompleted, or onFailed with the exception.
 */
public class Mp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private GlFilter filter;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer filter(GlFilter filter) {
        this.filter = filter;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new FileInputStream(srcPath);
                    try {
                        OutputStream out = new FileOutputStream(destPath);
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    if (listener != null) listener.onFailed(e);
                    return;
                }
                if (listener != null) {
                    listener.onProgress(1.0);
                    listener.onCompleted();
                }
            }
        }, "Mp4Composer").start();
        return this;
    }
}
