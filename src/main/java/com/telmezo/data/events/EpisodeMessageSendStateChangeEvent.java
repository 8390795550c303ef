/*
 * Tracks sending a message on an episode through SENDING, then SENT or SEND_FAILURE, with one
 * event per step. Only sendFailure can set the unauthorized flag; sending and sent always pass
 * false, so isUnauthorizedError() is true only on a SEND_FAILURE. Subscribers can use the flag to
 * tell a refused user apart from other failures.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Episode;

public class EpisodeMessageSendStateChangeEvent {

    public enum State {
        SENDING,
        SENT,
        SEND_FAILURE
    }

    private final State _state;
    private final Episode _episode;
    private final boolean _unauthorizedError;

    private EpisodeMessageSendStateChangeEvent(State state, Episode episode, boolean unauthorizedError) {
        _state = state;
        _episode = episode;
        _unauthorizedError = unauthorizedError;
    }

    public static EpisodeMessageSendStateChangeEvent sending(Episode episode) {
        return new EpisodeMessageSendStateChangeEvent(State.SENDING, episode, false);
    }

    public static EpisodeMessageSendStateChangeEvent sent(Episode episode) {
        return new EpisodeMessageSendStateChangeEvent(State.SENT, episode, false);
    }

    /**
     * unauthorizedError: the API refused the user (HTTP 401 or 403), e.g. banned from the chat.
     */
    public static EpisodeMessageSendStateChangeEvent sendFailure(Episode episode, boolean unauthorizedError) {
        return new EpisodeMessageSendStateChangeEvent(State.SEND_FAILURE, episode, unauthorizedError);
    }

    public State getState() {
        return _state;
    }

    public Episode getEpisode() {
        return _episode;
    }

    public boolean isUnauthorizedError() {
        return _unauthorizedError;
    }
}
