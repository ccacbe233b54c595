// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (not served).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
