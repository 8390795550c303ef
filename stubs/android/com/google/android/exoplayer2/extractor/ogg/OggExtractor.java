/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only. */
package com.google.android.exoplayer2.extractor.ogg;

import com.google.android.exoplayer2.extractor.Extractor;

public final class OggExtractor implements Extractor {
}
