/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: an error of the media source, its cause the IOException met. */
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
