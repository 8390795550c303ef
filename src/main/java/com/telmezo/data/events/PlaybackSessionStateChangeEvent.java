/*
 * Reports the coarse state of the playback session through four no-argument factories, one per
 * State. Unlike the queue, episode and segment events, it does not extend PlayerEvent and carries
 * no payload. After UPDATED, subscribers must fetch the new queue or episode themselves.
 */
package com.telmezo.data.events;

public class PlaybackSessionStateChangeEvent {

    public enum State {
        PLAYING,
        PAUSED,
        STOPPED,
        UPDATED
    }

    private final State _state;

    private PlaybackSessionStateChangeEvent(State state) {
        _state = state;
    }

    public static PlaybackSessionStateChangeEvent playing() {
        return new PlaybackSessionStateChangeEvent(State.PLAYING);
    }

    public static PlaybackSessionStateChangeEvent paused() {
        return new PlaybackSessionStateChangeEvent(State.PAUSED);
    }

    public static PlaybackSessionStateChangeEvent stopped() {
        return new PlaybackSessionStateChangeEvent(State.STOPPED);
    }

    /**
     * The queue, episode or segment changed.
     */
    public static PlaybackSessionStateChangeEvent updated() {
        return new PlaybackSessionStateChangeEvent(State.UPDATED);
    }

    public State getState() {
        return _state;
    }
}
