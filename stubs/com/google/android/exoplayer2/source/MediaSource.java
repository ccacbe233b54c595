// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.source.MediaSource (not served).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
