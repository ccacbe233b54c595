// Stand-in for ExoPlayer 2 (2.8 API): com.google.android.exoplayer2.extractor.ExtractorsFactory (not served).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
