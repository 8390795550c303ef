/*
 * Tracks a request to block another user through BLOCKING, then BLOCKED or BLOCK_FAILURE, with one
 * factory per state. Every state carries only the target user. BLOCK_FAILURE keeps no error or
 * reason, unlike the message send failure event, so subscribers learn only that the block failed.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.User;

/**
 * The logged user blocking another user.
 */
public class UserBlockStateChangeEvent {

    public enum State {
        BLOCKING,
        BLOCKED,
        BLOCK_FAILURE
    }

    private final State _state;
    private final User _user;

    private UserBlockStateChangeEvent(State state, User user) {
        _state = state;
        _user = user;
    }

    public static UserBlockStateChangeEvent blocking(User user) {
        return new UserBlockStateChangeEvent(State.BLOCKING, user);
    }

    public static UserBlockStateChangeEvent blocked(User user) {
        return new UserBlockStateChangeEvent(State.BLOCKED, user);
    }

    public static UserBlockStateChangeEvent blockFailure(User user) {
        return new UserBlockStateChangeEvent(State.BLOCK_FAILURE, user);
    }

    public State getState() {
        return _state;
    }

    /**
     * The user being blocked.
     */
    public User getUser() {
        return _user;
    }
}
