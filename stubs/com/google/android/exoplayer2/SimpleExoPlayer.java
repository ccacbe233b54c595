// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.SimpleExoPlayer (not served). A plain player that
// decodes and shows nothing: a prepared source is ready at once and stays ready (it never ends);
// each state change is reported to the listeners on the main thread, as ExoPlayer does.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        // The source is ignored and idle goes straight to ready, so listeners never see a
        // buffering state as they do with the library.
        setState(STATE_READY);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    /**
     * Ignored here: onRepeatModeChanged is never called, unlike the library.
     */
    public void setRepeatMode(int repeatMode) {
    }

    public void setVideoScalingMode(int videoScalingMode) {
    }

    public void setPlaybackParameters(final PlaybackParameters playbackParameters) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                for (EventListener listener : listeners) {
                    listener.onPlaybackParametersChanged(playbackParameters);
                }
            }
        });
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    public void clearVideoSurface() {
    }

    public void release() {
        released = true;
        listeners.clear();
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean pwr = playWhenReady;
        final int state = playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(pwr, state);
                }
            }
        });
    }
}
