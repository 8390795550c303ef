package com.telmezo.data.events;

import com.telmezo.data.models.Episode;

public class PlaybackEpisodeChangeEvent extends PlayerEvent {

    private final Episode _episode;
    private final Episode _previousEpisode;

    private PlaybackEpisodeChangeEvent(Episode episode, Episode previousEpisode) {
        _episode = episode;
        _previousEpisode = previousEpisode;
    }

    /**
     * current is null when the player is released.
     */
    public static PlaybackEpisodeChangeEvent create(Episode current, Episode previous) {
        return new PlaybackEpisodeChangeEvent(current, previous);
    }

    public Episode getEpisode() {
        return _episode;
    }

    // The misspelled name is what the callers use.
    public Episode getPreviusEpisode() {
        return _previousEpisode;
    }
}
