/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only. */
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.Extractor;

public final class TsExtractor implements Extractor {
}
