package com.telmezo.data.time;

import android.os.SystemClock;

import java.util.Date;

/**
 * Takes the start from the wall clock and measures the span with SystemClock.elapsedRealtime, so
 * a change of the device clock in between does not change the measured span.
 */
public class AndroidStopwatch implements Stopwatch {

    private long _startTime;
    private long _startElapsed;
    private long _stopElapsed;
    private boolean _started;
    private boolean _stopped;

    @Override
    public boolean isStarted() {
        return _started;
    }

    @Override
    public void start() {
        _startTime = System.currentTimeMillis();
        _startElapsed = SystemClock.elapsedRealtime();
        _started = true;
        _stopped = false;
    }

    @Override
    public void stop() {
        if (_started) {
            _stopElapsed = SystemClock.elapsedRealtime();
            _stopped = true;
        }
    }

    @Override
    public void reset() {
        _started = false;
        _stopped = false;
    }

    @Override
    public Date getStart() {
        return _started ? new Date(_startTime) : null;
    }

    @Override
    public Date getStop() {
        return _stopped ? new Date(_startTime + _stopElapsed - _startElapsed) : null;
    }
}
