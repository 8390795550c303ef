/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only. */
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection implements TrackSelection {
    public static final class Factory implements TrackSelection.Factory {
    }
}
