// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.trackselection.TrackSelection (not served).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
