/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: the speed (the stand-in player's clock runs at it;
   the pitch is not kept). */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
    }
}
