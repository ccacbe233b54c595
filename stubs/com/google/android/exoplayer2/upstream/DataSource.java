// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.upstream.DataSource (not served).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
