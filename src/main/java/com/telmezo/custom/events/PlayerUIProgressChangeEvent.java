package com.telmezo.custom.events;

import com.telmezo.data.models.Episode;

/**
 * The progress the player screen shows (ms), also while the user drags the seek bar.
 */
public class PlayerUIProgressChangeEvent {

    private final Episode _episode;
    private final long _position;

    private PlayerUIProgressChangeEvent(Episode episode, long position) {
        _episode = episode;
        _position = position;
    }

    /**
     * The duration is the one the screen shows; no listener reads it.
     */
    public static PlayerUIProgressChangeEvent create(Episode episode, long position, long duration) {
        return new PlayerUIProgressChangeEvent(episode, position);
    }

    public Episode getEpisode() {
        return _episode;
    }

    public long getPosition() {
        return _position;
    }
}
