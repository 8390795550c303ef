package com.telmezo.custom.events;

import com.telmezo.data.models.Episode;

/**
 * The progress the player screen shows (ms), also while the user drags the seek bar.
 */
public class PlayerUIProgressChangeEvent {

    private final Episode _episode;
    private final long _position;
    private final long _duration;

    private PlayerUIProgressChangeEvent(Episode episode, long position, long duration) {
        _episode = episode;
        _position = position;
        _duration = duration;
    }

    public static PlayerUIProgressChangeEvent create(Episode episode, long position, long duration) {
        return new PlayerUIProgressChangeEvent(episode, position, duration);
    }

    public Episode getEpisode() {
        return _episode;
    }

    public long getPosition() {
        return _position;
    }

    public long getDuration() {
        return _duration;
    }
}
