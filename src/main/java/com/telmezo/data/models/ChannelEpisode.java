package com.telmezo.data.models;

/**
 * An episode's place in a channel: breaking news or a sorted item.
 */
public class ChannelEpisode {

    private final Episode _episode;
    private final boolean _isBreaking;
    private final int _sort;

    public ChannelEpisode(Episode episode, boolean isBreaking, int sort) {
        _episode = episode;
        _isBreaking = isBreaking;
        _sort = sort;
    }

    public Episode getEpisode() {
        return _episode;
    }

    public boolean isBreaking() {
        return _isBreaking;
    }

    public int getSort() {
        return _sort;
    }
}
