/*
 * Declares only the State enum for the three states a play button can show.
 */
package com.telmezo.custom.common;

public interface PlayButton {

    enum State {
        PAUSED,
        PLAYING,
        BUFFERING
    }
}
