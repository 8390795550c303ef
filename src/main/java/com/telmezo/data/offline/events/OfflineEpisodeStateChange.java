package com.telmezo.data.offline.events;

import com.telmezo.data.models.Episode;

/**
 * The episode carries its new offline status, offlineAt, filepath and url.
 */
public class OfflineEpisodeStateChange {

    private final Episode _episode;

    private OfflineEpisodeStateChange(Episode episode) {
        _episode = episode;
    }

    public static OfflineEpisodeStateChange create(Episode episode) {
        return new OfflineEpisodeStateChange(episode);
    }

    public Episode getEpisode() {
        return _episode;
    }
}
