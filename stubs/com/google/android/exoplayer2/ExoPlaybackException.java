// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.ExoPlaybackException (not served).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
