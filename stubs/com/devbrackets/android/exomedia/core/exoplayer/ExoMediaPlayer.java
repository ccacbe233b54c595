// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): core.exoplayer.ExoMediaPlayer (not served); only
// named in ListenerMux.Notifier.onExoPlayerError, which nothing calls here.
package com.devbrackets.android.exomedia.core.exoplayer;

public class ExoMediaPlayer {
}
