// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.upstream.BandwidthMeter (not served).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
