// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.C (not served).
package com.google.android.exoplayer2;

public final class C {
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
}
