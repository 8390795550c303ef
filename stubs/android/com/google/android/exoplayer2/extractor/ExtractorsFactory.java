/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: the container types to try. */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
