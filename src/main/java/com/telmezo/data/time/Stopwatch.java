package com.telmezo.data.time;

import java.util.Date;

/**
 * Measures one span of time. It counts as started from start() until reset(), so the start and
 * stop times stay readable after stop().
 */
public interface Stopwatch {

    boolean isStarted();

    /**
     * Starts (again): forgets any previous stop.
     */
    void start();

    void stop();

    void reset();

    /**
     * Wall-clock time of start(), or null when not started.
     */
    Date getStart();

    /**
     * Wall-clock time of stop(), or null when not stopped.
     */
    Date getStop();
}
