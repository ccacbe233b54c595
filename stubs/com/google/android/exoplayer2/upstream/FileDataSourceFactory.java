// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.upstream.FileDataSourceFactory (not served).
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory implements DataSource.Factory {
}
