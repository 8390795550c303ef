/*
 * Reports a player's new Player.State together with its last error, if any, as a PlayerEvent.
 * Unlike the other events it is built with a public constructor rather than a static factory.
 */
package com.telmezo.data.events;

import com.telmezo.data.playback.players.Player;

public class PlayerStateChangeEvent extends PlayerEvent {

    private final Player.State _state;
    private final Throwable _error;

    /**
     * error is the player's last error, or null.
     */
    public PlayerStateChangeEvent(Player.State state, Throwable error) {
        _state = state;
        _error = error;
    }

    public Player.State getState() {
        return _state;
    }

    public Throwable getError() {
        return _error;
    }
}
