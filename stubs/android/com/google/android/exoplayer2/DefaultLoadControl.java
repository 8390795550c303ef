/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only. */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
