/*
 * Carries a list of episodes and whether they were added to or removed from the likes. The state
 * is fixed by which of the two factories built the event, and the list is held as given.
 */
package com.telmezo.data.collections.likes.events;

import com.telmezo.data.models.Episode;

import java.util.List;

public class LikedEpisodeStateChangeEvent {

    public enum State {
        ADDED,
        REMOVED
    }

    private final State _state;
    private final List<Episode> _episodes;

    private LikedEpisodeStateChangeEvent(State state, List<Episode> episodes) {
        _state = state;
        _episodes = episodes;
    }

    public static LikedEpisodeStateChangeEvent added(List<Episode> episodes) {
        return new LikedEpisodeStateChangeEvent(State.ADDED, episodes);
    }

    public static LikedEpisodeStateChangeEvent removed(List<Episode> episodes) {
        return new LikedEpisodeStateChangeEvent(State.REMOVED, episodes);
    }

    public State getState() {
        return _state;
    }

    public List<Episode> getEpisodes() {
        return _episodes;
    }
}
