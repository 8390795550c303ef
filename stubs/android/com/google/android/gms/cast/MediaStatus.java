/* Stand-in for the Google Cast framework (a device), which is not served here: a snapshot of the receiver's queue. */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;
    public static final int REPEAT_MODE_REPEAT_OFF = 0;

    private final List<MediaQueueItem> _queueItems;

    public MediaStatus(List<MediaQueueItem> queueItems) {
        _queueItems = new ArrayList<>(queueItems);
    }

    public int getQueueItemCount() {
        return _queueItems.size();
    }

    public List<MediaQueueItem> getQueueItems() {
        return _queueItems;
    }

    /** Null when the index is out of range. */
    public MediaQueueItem getQueueItem(int index) {
        return index >= 0 && index < _queueItems.size() ? _queueItems.get(index) : null;
    }
}
