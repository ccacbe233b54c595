// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): ui.widget.VideoView (not served).
// A plain video view that decodes and draws nothing: a set video is prepared at once (onPrepared
// is posted to the main thread), the position then runs with the clock while playing, and with no
// known duration the video never ends by itself. A video on the web is first read once from its
// start, as a player buffers it; a video that cannot be read reports an error instead.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

/**
 * In this stub nothing is decoded or drawn, and the scale type is stored but unused, unlike
 * ExoMedia's VideoView. A local URI is marked prepared on the next main-thread pass. An http or
 * https URI is first read to its end on a new thread; only then come the 100 percent buffering
 * update and onPrepared, or onError if the read fails. getDuration always gives 0, the position is
 * counted from the uptime clock while playing, and completion is never reported.
 */
public class VideoView extends RelativeLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView previewImageView;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnBufferUpdateListener onBufferUpdateListener;
    private OnSeekCompletionListener onSeekCompletionListener;
    private ScaleType scaleType;
    private Uri videoUri;
    private boolean prepared;
    private boolean playing;
    private long position;
    private long playingSince;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewImageView = new ImageView(context);
        addView(previewImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        onBufferUpdateListener = listener;
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        onSeekCompletionListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImageView getPreviewImageView() {
        return previewImageView;
    }

    public void setVideoPath(String path) {
        setVideoURI(path != null ? Uri.parse(path) : null);
    }

    public void setVideoURI(final Uri uri) {
        videoUri = uri;
        prepared = false;
        playing = false;
        position = 0;
        if (uri == null) return;
        final Runnable prepare = new Runnable() {
            @Override
            public void run() {
                if (uri != videoUri) return;
                prepared = true;
                if (onBufferUpdateListener != null) onBufferUpdateListener.onBufferingUpdate(100);
                if (onPreparedListener != null) onPreparedListener.onPrepared();
            }
        };
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            handler.post(prepare);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean read = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        while (in.read(buffer) != -1) {
                            // buffered and dropped: nothing is decoded
                        }
                    }
                    read = true;
                } catch (IOException e) {
                    read = false;
                }
                handler.post(read ? prepare : new Runnable() {
                    @Override
                    public void run() {
                        if (uri == videoUri && onErrorListener != null) onErrorListener.onError(new IOException("Cannot read " + uri));
                    }
                });
            }
        }).start();
    }

    public void start() {
        if (!prepared || playing) return;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long milliseconds) {
        position = milliseconds;
        playingSince = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompletionListener != null) onSeekCompletionListener.onSeekComplete();
            }
        });
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - playingSince : position;
    }

    /**
     * 0: nothing is decoded, so the duration is not known.
     */
    public long getDuration() {
        return 0;
    }

    public boolean restart() {
        if (videoUri == null) return false;
        setVideoURI(videoUri);
        return true;
    }

    public void stopPlayback() {
        playing = false;
        prepared = false;
        position = 0;
    }

    /**
     * Called when the video reaches its end; that never happens here.
     */
    protected void onPlaybackEnded() {
        stopPlayback();
    }
}
