// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.Timeline (not served); only passed to listeners.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
