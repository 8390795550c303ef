/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only (no audio is rendered). */
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
