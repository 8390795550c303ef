/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only. */
package com.google.android.exoplayer2.extractor.mp3;

import com.google.android.exoplayer2.extractor.Extractor;

public final class Mp3Extractor implements Extractor {
    public Mp3Extractor(int flags) {
    }
}
