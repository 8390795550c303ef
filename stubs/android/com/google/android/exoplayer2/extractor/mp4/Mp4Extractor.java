/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only. */
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.Extractor;

public final class Mp4Extractor implements Extractor {
}
