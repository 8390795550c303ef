/*
 * Signals that one episode's chapters are ready. The event holds only that Episode, so subscribers
 * match on getEpisode() and read the chapters from elsewhere.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;

import java.util.List;

/**
 * The episode's chapters are loaded; subscribers read them from EpisodeChaptersManager.
 */
public class EpisodeChaptersAvailableEvent {

    private final Episode _episode;

    private EpisodeChaptersAvailableEvent(Episode episode) {
        _episode = episode;
    }

    public static EpisodeChaptersAvailableEvent create(Episode episode, List<EpisodeChapter> chapters) {
        return new EpisodeChaptersAvailableEvent(episode);
    }

    public Episode getEpisode() {
        return _episode;
    }
}
