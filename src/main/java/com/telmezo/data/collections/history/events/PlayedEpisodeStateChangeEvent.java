/*
 * Carries one episode and whether it newly entered the listening history or an existing entry's
 * play data changed. The constructor is private, so the two factories are the only way to build
 * one, and each fixes the state.
 */
package com.telmezo.data.collections.history.events;

import com.telmezo.data.models.Episode;

public class PlayedEpisodeStateChangeEvent {

    public enum State {
        ADDED,
        UPDATED
    }

    /**
     * ADDED or UPDATED, set once by the factory that built the event.
     */
    private final State _state;
    private final Episode _episode;

    private PlayedEpisodeStateChangeEvent(State state, Episode episode) {
        _state = state;
        _episode = episode;
    }

    /**
     * The episode entered the listening history.
     */
    public static PlayedEpisodeStateChangeEvent added(Episode episode) {
        return new PlayedEpisodeStateChangeEvent(State.ADDED, episode);
    }

    /**
     * The episode was already in the history; its play data changed.
     */
    public static PlayedEpisodeStateChangeEvent updated(Episode episode) {
        return new PlayedEpisodeStateChangeEvent(State.UPDATED, episode);
    }

    public State getState() {
        return _state;
    }

    public Episode getEpisode() {
        return _episode;
    }
}
