/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a container type; the player itself reads the WAV header. */
package com.google.android.exoplayer2.extractor;

public interface Extractor {
}
