/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: speed and pitch; the stand-in player's clock runs at the speed. */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
