/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: opens the media off the main thread, reports
   BUFFERING, READY or the error on the creating thread's Looper, moves the position on the uptime clock while playing
   and reports ENDED at a WAV media's duration (RIFF header; other media never end). No audio is rendered. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler _handler;
    private final List<Player.EventListener> _listeners = new CopyOnWriteArrayList<>();
    private final Runnable _endTask = new Runnable() {
        @Override
        public void run() {
            _setState(STATE_ENDED);
            _position = _duration;
        }
    };
    private boolean _playWhenReady;
    private int _state = STATE_IDLE;
    private float _speed = 1;
    /** Position (ms) at uptime _since; it advances from there while playWhenReady and READY. */
    private long _position;
    private long _since;
    /** Duration in ms, -1 while unknown. */
    private long _duration = -1;
    /** Bumped by each prepare/stop so that a stale load result is dropped. */
    private int _generation;

    protected SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        _handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        _listeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        stop();
        final int generation = _generation;
        _position = 0;
        _duration = -1;
        _setState(STATE_BUFFERING);
        Thread loader = new Thread("exo-stand-in-loader") {
            @Override
            public void run() {
                long duration = -1;
                IOException error = null;
                try (InputStream in = mediaSource.open()) {
                    duration = readWavDurationMs(in);
                } catch (IOException e) {
                    error = e;
                }
                final long loadedDuration = duration;
                final IOException loadError = error;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == _generation) {
                            _onLoaded(loadedDuration, loadError);
                        }
                    }
                });
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != _playWhenReady) {
            _rebase();
            _playWhenReady = playWhenReady;
            _report();
            _scheduleEnd();
        }
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        _rebase();
        _speed = parameters != null && parameters.speed > 0 ? parameters.speed : 1;
        _scheduleEnd();
    }

    public void seekTo(long positionMs) {
        _position = Math.max(0, _duration >= 0 ? Math.min(positionMs, _duration) : positionMs);
        _since = SystemClock.uptimeMillis();
        if (_state == STATE_ENDED && _position < _duration) {
            _setState(STATE_READY);
        }
        _scheduleEnd();
    }

    /** The media's duration once known (WAV media only), else -1. */
    public long getDuration() {
        return _duration;
    }

    public long getCurrentPosition() {
        long position = _position;
        if (_playWhenReady && _state == STATE_READY) {
            position += (long) ((SystemClock.uptimeMillis() - _since) * _speed);
        }
        return _duration >= 0 ? Math.min(position, _duration) : position;
    }

    /** Cancels the load and every pending report; the player goes IDLE without telling. */
    public void stop() {
        _generation++;
        _handler.removeCallbacksAndMessages(null);
        _rebase();
        _state = STATE_IDLE;
    }

    public void release() {
        stop();
        _listeners.clear();
    }

    private void _onLoaded(long duration, IOException error) {
        if (error != null) {
            _state = STATE_IDLE;
            ExoPlaybackException exception = new ExoPlaybackException(error);
            for (Player.EventListener listener : _listeners) {
                listener.onPlayerError(exception);
            }
            return;
        }
        _duration = duration;
        _position = _duration >= 0 ? Math.min(_position, _duration) : _position;
        _setState(STATE_READY);
    }

    private void _rebase() {
        _position = getCurrentPosition();
        _since = SystemClock.uptimeMillis();
    }

    private void _setState(int state) {
        _rebase();
        _state = state;
        _report();
        _scheduleEnd();
    }

    /** Tells the listeners on the player's Looper, with the values of now. */
    private void _report() {
        final boolean playWhenReady = _playWhenReady;
        final int state = _state;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : _listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void _scheduleEnd() {
        _handler.removeCallbacks(_endTask);
        if (_playWhenReady && _state == STATE_READY && _duration >= 0) {
            _handler.postDelayed(_endTask, (long) Math.ceil((_duration - _position) / _speed));
        }
    }

    /** Duration of a RIFF/WAVE stream (data chunk size / byte rate), or -1 for any other media (the Cast stand-in reads it too). */
    public static long readWavDurationMs(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[12];
        long byteRate = 0;
        try {
            in.readFully(header);
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                return -1;
            }
            while (true) {
                in.readFully(header, 0, 8);
                String id = new String(header, 0, 4, "US-ASCII");
                long size = _le32(header, 4);
                // Chunks are padded to an even size.
                long left = size + (size & 1);
                if ("data".equals(id)) {
                    return byteRate > 0 ? size * 1000 / byteRate : -1;
                }
                if ("fmt ".equals(id) && size >= 12 && size < 1024) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    byteRate = _le32(fmt, 8);
                    left -= size;
                }
                while (left > 0) {
                    long skipped = in.skip(left);
                    if (skipped <= 0) {
                        in.readByte();
                        skipped = 1;
                    }
                    left -= skipped;
                }
            }
        } catch (EOFException e) {
            return -1;
        }
    }

    private static long _le32(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8 | (b[offset + 2] & 0xFFL) << 16 | (b[offset + 3] & 0xFFL) << 24;
    }
}
