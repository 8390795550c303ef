/*
 * Describes one step of authentication or logout: a state, the channel used, and whichever of
 * user, token and error that state carries. Each factory fixes the state and nulls the fields it
 * does not use. Only AUTH_SUCCESS has a token, only AUTH_FAILURE has an error, and LOGOUT has no
 * channel. Subscribers should check getState() before reading the other getters.
 */
package com.telmezo.data.events;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.models.User;

public class AuthStateChangeEvent {

    public enum State {
        AUTH_START,
        AUTH_SUCCESS,
        AUTH_FAILURE,
        LOGOUT
    }

    public enum Channel {
        CREDENTIALS,
        FACEBOOK,
        TWITTER,
        SIGNUP
    }

    private final State _state;
    private final Channel _channel;
    private final User _user;
    private final ApiToken _apiToken;
    private final Throwable _error;

    private AuthStateChangeEvent(State state, Channel channel, User user, ApiToken apiToken, Throwable error) {
        _state = state;
        _channel = channel;
        _user = user;
        _apiToken = apiToken;
        _error = error;
    }

    public static AuthStateChangeEvent authStart(Channel channel) {
        // Nothing is known yet but the channel the attempt started on.
        return new AuthStateChangeEvent(State.AUTH_START, channel, null, null, null);
    }

    public static AuthStateChangeEvent authSuccess(User user, ApiToken apiToken, Channel channel) {
        // The channel comes last here, unlike in the other factories, so check the argument order
        // when calling.
        return new AuthStateChangeEvent(State.AUTH_SUCCESS, channel, user, apiToken, null);
    }

    public static AuthStateChangeEvent authFailure(Channel channel, Throwable error) {
        // User and token stay null; the cause is kept for subscribers to show or log.
        return new AuthStateChangeEvent(State.AUTH_FAILURE, channel, null, null, error);
    }

    /**
     * user is the one logged out.
     */
    public static AuthStateChangeEvent logout(User user) {
        return new AuthStateChangeEvent(State.LOGOUT, null, user, null, null);
    }

    public State getState() {
        return _state;
    }

    /**
     * Null for LOGOUT.
     */
    public Channel getChannel() {
        return _channel;
    }

    public User getUser() {
        return _user;
    }

    public ApiToken getApiToken() {
        return _apiToken;
    }

    public Throwable getError() {
        return _error;
    }
}
