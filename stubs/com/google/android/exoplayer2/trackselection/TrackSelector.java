// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.trackselection.TrackSelector (not served).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
