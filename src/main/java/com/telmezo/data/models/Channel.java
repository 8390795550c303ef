package com.telmezo.data.models;

import java.io.Serializable;

/**
 * A channel of episodes. Identity is the channel id alone.
 */
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int _channelId;
    private String _name;
    private String _squareImageOriginalUrl;

    public Channel(int channelId) {
        _channelId = channelId;
    }

    public int getChannelId() {
        return _channelId;
    }

    public String getName() {
        return _name;
    }

    public Channel setName(String name) {
        _name = name;
        return this;
    }

    public String getSquareImageOriginalUrl() {
        return _squareImageOriginalUrl;
    }

    public Channel setSquareImageOriginalUrl(String url) {
        _squareImageOriginalUrl = url;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Channel && ((Channel) o)._channelId == _channelId;
    }

    @Override
    public int hashCode() {
        return _channelId;
    }

    @Override
    public String toString() {
        return "{ Channel #" + _channelId + " }";
    }
}
