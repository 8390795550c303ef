/*
 * Pairs a PlaybackManager.State with the episode it applies to; create() stores both unchecked.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;

public class PlaybackStateChangeEvent {

    private final PlaybackManager.State _state;
    private final Episode _episode;

    private PlaybackStateChangeEvent(PlaybackManager.State state, Episode episode) {
        _state = state;
        _episode = episode;
    }

    public static PlaybackStateChangeEvent create(PlaybackManager.State state, Episode episode) {
        return new PlaybackStateChangeEvent(state, episode);
    }

    public PlaybackManager.State getState() {
        return _state;
    }

    /**
     * The episode current at the moment of the change.
     */
    public Episode getEpisode() {
        return _episode;
    }

    /**
     * Buffering counts as playing.
     */
    public boolean isPlaying() {
        // Only PLAYING and BUFFERING give true. A stall during BUFFERING therefore still reads as
        // playing, and every other state reads as not playing.
        return _state == PlaybackManager.State.PLAYING || _state == PlaybackManager.State.BUFFERING;
    }
}
