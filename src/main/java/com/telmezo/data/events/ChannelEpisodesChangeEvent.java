/*
 * Signals that the episode list of one Channel changed. Only the channel is carried, so
 * subscribers fetch the episodes themselves.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Channel;

public class ChannelEpisodesChangeEvent {

    private final Channel _channel;

    private ChannelEpisodesChangeEvent(Channel channel) {
        _channel = channel;
    }

    public static ChannelEpisodesChangeEvent create(Channel channel) {
        return new ChannelEpisodesChangeEvent(channel);
    }

    public Channel getChannel() {
        return _channel;
    }
}
