/*
 * Wraps the NetworkService.State reached after a network change. It holds only the new state, so
 * subscribers that need the previous one must track it themselves.
 */
package com.telmezo.data.events;

import com.telmezo.data.network.NetworkService;

public class NetworkStateChangeEvent {

    private final NetworkService.State _state;

    private NetworkStateChangeEvent(NetworkService.State state) {
        _state = state;
    }

    public static NetworkStateChangeEvent create(NetworkService.State state) {
        return new NetworkStateChangeEvent(state);
    }

    public NetworkService.State getState() {
        return _state;
    }
}
