/* Stand-in for the Google Cast framework (a device), which is not served here: the receiver's player as the sender
   sees it: queue (receiver item ids from 1), current item, state, idle reason, a position on the uptime clock while
   PLAYING. Commands change it at once (a loaded item is BUFFERING, then PLAYING a Looper turn later) and listeners
   hear of it on the main Looper. finishCurrentItem, stopByOtherSender and failCurrentItem are the receiver's acts. */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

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
        return position;
    }

    /** Unknown (0): the receiver stand-in does not read the media. */
    public long getStreamDuration() {
        return 0;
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
            _notify(false, false);
        }
    }

    /** The current item reached its end: the next item plays, or after the last the receiver goes IDLE/FINISHED. */
    public void finishCurrentItem() {
        int index = _current != null ? _queue.indexOf(_current) : -1;
        if (index < 0) {
            return;
        }
        if (index + 1 < _queue.size()) {
            _start(_queue.get(index + 1));
        } else {
            _idle(MediaStatus.IDLE_REASON_FINISHED);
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
