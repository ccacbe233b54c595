// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.source.TrackGroupArray (not served); only passed to
// listeners.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
