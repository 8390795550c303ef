/*
 * Reports a batch of channels that were all added, updated or removed, sharing one State for the
 * whole batch.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Channel;

import java.util.List;

public class ChannelStateChangeEvent {

    public enum State {
        ADDED,
        UPDATED,
        REMOVED
    }

    private final State _state;
    private final List<Channel> _channels;

    private ChannelStateChangeEvent(State state, List<Channel> channels) {
        _state = state;
        _channels = channels;
    }

    public static ChannelStateChangeEvent create(State state, List<Channel> channels) {
        return new ChannelStateChangeEvent(state, channels);
    }

    public State getState() {
        return _state;
    }

    /**
     * The list is exposed only as an Iterable, so subscribers can loop over it but get no size or
     * index.
     */
    public Iterable<Channel> getChannels() {
        return _channels;
    }
}
