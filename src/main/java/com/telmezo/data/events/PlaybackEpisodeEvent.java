package com.telmezo.data.events;

import com.telmezo.data.models.Episode;

import java.util.Date;

/**
 * Play tracking: START once an episode has played for startDelayForEpisode(), then STOP when it
 * stops or ends.
 */
public class PlaybackEpisodeEvent {

    public enum State {
        START,
        STOP
    }

    private static final long START_DELAY = 10000;

    private final State _state;
    private final Episode _episode;
    private final Date _start;
    private final Date _stop;
    private final long _position;
    private final boolean _ended;
    private final boolean _offline;

    private PlaybackEpisodeEvent(State state, Episode episode, Date start, Date stop, long position, boolean ended, boolean offline) {
        _state = state;
        _episode = episode;
        _start = start;
        _stop = stop;
        _position = position;
        _ended = ended;
        _offline = offline;
    }

    /**
     * start is when the playback began; position in ms; offline when played from a downloaded file.
     */
    public static PlaybackEpisodeEvent start(Episode episode, Date start, long position, boolean offline) {
        return new PlaybackEpisodeEvent(State.START, episode, start, null, position, false, offline);
    }

    /**
     * ended when the episode played to its end.
     */
    public static PlaybackEpisodeEvent stop(Episode episode, Date start, Date stop, long position, boolean ended, boolean offline) {
        return new PlaybackEpisodeEvent(State.STOP, episode, start, stop, position, ended, offline);
    }

    /**
     * How long (ms) an episode must play before START is published; shorter plays are not tracked.
     */
    public static long startDelayForEpisode(Episode episode) {
        return START_DELAY;
    }

    public State getState() {
        return _state;
    }

    public Episode getEpisode() {
        return _episode;
    }

    public Date getStart() {
        return _start;
    }

    /**
     * Null for START.
     */
    public Date getStop() {
        return _stop;
    }

    public long getPosition() {
        return _position;
    }

    public boolean isEnded() {
        return _ended;
    }

    public boolean isOffline() {
        return _offline;
    }
}
