// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): core.audio.ExoAudioPlayer (not served). A plain
// player that decodes nothing: a data source is prepared at once (onPrepared is posted to the main
// thread) and then plays silently until paused or stopped; it never reaches the end.
// setPlaybackParameters(speed, pitch) is the fork's addition next to setPlaybackSpeed.
package com.devbrackets.android.exomedia.core.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.devbrackets.android.exomedia.core.ListenerMux;

public class ExoAudioPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListenerMux listenerMux;
    private Uri uri;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long position;
    private float speed = 1f;
    private float pitch = 1f;
    private float leftVolume = 1f;
    private float rightVolume = 1f;

    public ExoAudioPlayer(Context context) {
    }

    public void setListenerMux(ListenerMux listenerMux) {
        this.listenerMux = listenerMux;
    }

    public void setDataSource(Uri uri) {
        this.uri = uri;
        prepared = false;
        playing = false;
        position = 0;
    }

    public void prepareAsync() {
        if (uri == null || released) return;
        final Uri preparing = uri;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || preparing != uri) return;
                prepared = true;
                if (listenerMux != null) listenerMux.onPrepared();
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        if (prepared && !released) playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stopPlayback() {
        playing = false;
        prepared = false;
        position = 0;
    }

    public void release() {
        stopPlayback();
        released = true;
        listenerMux = null;
    }

    public void seekTo(long milliseconds) {
        position = milliseconds;
    }

    public boolean setPlaybackSpeed(float speed) {
        this.speed = speed;
        return true;
    }

    public void setPlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }
}
