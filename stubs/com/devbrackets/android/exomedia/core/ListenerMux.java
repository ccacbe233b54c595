// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): core.ListenerMux (not served). It passes the
// player's events on to its Notifier.
package com.devbrackets.android.exomedia.core;

import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;

public class ListenerMux {

    public static abstract class Notifier {
        public abstract boolean shouldNotifyCompletion(long endLeeway);

        public abstract void onExoPlayerError(ExoMediaPlayer exoMediaPlayer, Exception e);

        public abstract void onMediaPlaybackEnded();

        public void onPrepared() {
        }

        public void onSeekComplete() {
        }
    }

    private final Notifier notifier;

    public ListenerMux(Notifier notifier) {
        this.notifier = notifier;
    }

    public void onPrepared() {
        notifier.onPrepared();
    }
}
