/* Stand-in for the Google Cast framework (a device), which is not served here: the receiver's player as the sender
   sees it: queue (receiver item ids from 1), current item, state, idle reason, a position on the uptime clock while
   PLAYING. Commands change it at once (a loaded item is BUFFERING, then PLAYING a Looper turn later) and listeners
   hear of it on the main Looper. An item's duration is read off the main thread from its WAV media (0 for a live
   stream or other media); at that duration the item finishes. stopByOtherSender and failCurrentItem are the
   receiver's acts. */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
    private final List<MediaQueueItem> _queue = new ArrayList<>();
    /** The current item reached its end: the next item plays, or after the last the receiver goes IDLE/FINISHED. */
    private final Runnable _endTask = new Runnable() {
        @Override
        public void run() {
            int index = _queue.indexOf(_current);
            if (index + 1 < _queue.size()) {
                _start(_queue.get(index + 1));
            } else {
                _idle(MediaStatus.IDLE_REASON_FINISHED);
            }
        }
    };
    /** No media status before a first load. */
    private boolean _hasStatus;
    private boolean _attached;
    private MediaQueueItem _current;
    /** The current or last media: the status keeps it once the queue has gone. */
    private MediaInfo _media;
    private int _playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int _idleReason = MediaStatus.IDLE_REASON_NONE;
    private long _position;
    private long _since;
    /** The current media's duration in ms, 0 while unknown. */
    private long _duration;
    private int _nextItemId = 1;

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        _listeners.remove(listener);
    }

    public MediaStatus getMediaStatus() {
        return _hasStatus ? new MediaStatus(_queue) : null;
    }

    public MediaInfo getMediaInfo() {
        return _media;
    }

    public MediaQueueItem getCurrentItem() {
        return _current;
    }

    public int getPlayerState() {
        return _playerState;
    }

    public int getIdleReason() {
        return _idleReason;
    }

    public boolean isPlaying() {
        return _playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return _playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public long getApproximateStreamPosition() {
        long position = _position;
        if (_playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - _since;
        }
        return _duration > 0 ? Math.min(position, _duration) : position;
    }

    public long getStreamDuration() {
        return _duration;
    }

    /** Replaces the queue and plays items[startIndex] from its start time. */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        if (!_attached) {
            return;
        }
        _queue.clear();
        for (MediaQueueItem item : items) {
            _queue.add(item.withItemId(_nextItemId++));
        }
        _hasStatus = true;
        if (_queue.isEmpty()) {
            _idle(MediaStatus.IDLE_REASON_FINISHED);
        } else {
            _start(_queue.get(Math.max(0, Math.min(startIndex, _queue.size() - 1))));
        }
    }

    /** Inserts before the item of that id, or appends when no item has it (e.g. 0). */
    public void queueInsertItems(MediaQueueItem[] items, int insertBeforeItemId, JSONObject customData) {
        if (!_attached) {
            return;
        }
        int index = _indexOf(insertBeforeItemId);
        if (index < 0) {
            index = _queue.size();
        }
        for (MediaQueueItem item : items) {
            _queue.add(index++, item.withItemId(_nextItemId++));
        }
        _hasStatus = true;
        _notify(false, true);
    }

    /** Removing the current item plays the next one left, or finishes the queue. */
    public void queueRemoveItems(int[] itemIds, JSONObject customData) {
        if (!_attached) {
            return;
        }
        MediaQueueItem next = null;
        boolean currentRemoved = false;
        for (MediaQueueItem item : new ArrayList<>(_queue)) {
            boolean removed = false;
            for (int id : itemIds) {
                removed |= item.getItemId() == id;
            }
            if (removed) {
                _queue.remove(item);
                currentRemoved |= item == _current;
            } else if (currentRemoved && next == null) {
                next = item;
            }
        }
        if (!currentRemoved) {
            _notify(false, true);
        } else if (next != null) {
            _start(next);
        } else {
            _idle(MediaStatus.IDLE_REASON_FINISHED);
        }
    }

    public void queueJumpToItem(int itemId, JSONObject customData) {
        int index = _indexOf(itemId);
        if (_attached && index >= 0) {
            _start(_queue.get(index));
        }
    }

    public void play() {
        if (_attached && _playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            _setState(MediaStatus.PLAYER_STATE_PLAYING);
            _notify(false, false);
        }
    }

    public void pause() {
        if (_attached && (isPlaying() || isBuffering())) {
            _setState(MediaStatus.PLAYER_STATE_PAUSED);
            _notify(false, false);
        }
    }

    public void seek(long position) {
        if (_attached && _current != null) {
            _position = Math.max(0, position);
            _since = SystemClock.uptimeMillis();
            _scheduleEnd();
            _notify(false, false);
        }
    }

    /** Another sender stopped the media: IDLE/CANCELED, queue cleared. */
    public void stopByOtherSender() {
        if (_hasStatus) {
            _idle(MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    /** The receiver failed to play the current item: IDLE/ERROR, queue cleared. */
    public void failCurrentItem() {
        if (_current != null) {
            _idle(MediaStatus.IDLE_REASON_ERROR);
        }
    }

    /** Called by SessionManager: commands work and listeners hear only while attached. */
    public void attach() {
        _attached = true;
    }

    /** Called by SessionManager: the receiver goes on as it was. */
    public void detach() {
        _attached = false;
    }

    private int _indexOf(int itemId) {
        for (int i = 0; i < _queue.size(); i++) {
            if (_queue.get(i).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    private void _start(final MediaQueueItem item) {
        _current = item;
        _media = item.getMedia();
        _duration = 0;
        if (_media.getStreamType() != MediaInfo.STREAM_TYPE_LIVE) {
            _readDuration(item);
        }
        _setState(MediaStatus.PLAYER_STATE_BUFFERING);
        _position = (long) (item.getStartTime() * 1000);
        _notify(true, true);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_current == item && isBuffering()) {
                    _setState(MediaStatus.PLAYER_STATE_PLAYING);
                    _notify(false, false);
                }
            }
        });
    }

    /** Reads the media's header on a thread of its own; the duration counts if the item is still current. */
    private void _readDuration(final MediaQueueItem item) {
        Thread loader = new Thread("cast-stand-in-loader") {
            @Override
            public void run() {
                long duration = 0;
                try (InputStream in = new URL(item.getMedia().getContentId()).openStream()) {
                    duration = Math.max(0, SimpleExoPlayer.readWavDurationMs(in));
                } catch (IOException e) {
                    // Unreadable media: the duration stays unknown
                }
                final long loadedDuration = duration;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_current == item) {
                            _duration = loadedDuration;
                            _scheduleEnd();
                        }
                    }
                });
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    private void _scheduleEnd() {
        _handler.removeCallbacks(_endTask);
        if (isPlaying() && _duration > 0) {
            _handler.postDelayed(_endTask, _duration - getApproximateStreamPosition());
        }
    }

    private void _idle(int reason) {
        _current = null;
        _queue.clear();
        _setState(MediaStatus.PLAYER_STATE_IDLE);
        _idleReason = reason;
        _notify(true, true);
    }

    private void _setState(int state) {
        _position = getApproximateStreamPosition();
        _since = SystemClock.uptimeMillis();
        _playerState = state;
        _idleReason = MediaStatus.IDLE_REASON_NONE;
        _scheduleEnd();
    }

    private void _notify(final boolean metadata, final boolean queue) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!_attached) {
                    return;
                }
                for (Listener listener : _listeners) {
                    listener.onStatusUpdated();
                    if (metadata) {
                        listener.onMetadataUpdated();
                    }
                    if (queue) {
                        listener.onQueueStatusUpdated();
                    }
                }
            }
        });
    }
}
