/* Stand-in for the Google Cast framework (a device), which is not served here: an item of the receiver's queue. */
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaQueueItem {
    /** The id of an item the receiver has not taken yet. */
    public static final int INVALID_ITEM_ID = 0;

    private final MediaInfo _media;
    private final int _itemId;
    private JSONObject _customData;
    private double _startTime;

    private MediaQueueItem(MediaInfo media, int itemId) {
        _media = media;
        _itemId = itemId;
    }

    public MediaInfo getMedia() {
        return _media;
    }

    public int getItemId() {
        return _itemId;
    }

    public JSONObject getCustomData() {
        return _customData;
    }

    /** In seconds. */
    public double getStartTime() {
        return _startTime;
    }

    /** The copy the receiver keeps, with the id it gives (used by the RemoteMediaClient stand-in). */
    public MediaQueueItem withItemId(int itemId) {
        MediaQueueItem copy = new MediaQueueItem(_media, itemId);
        copy._customData = _customData;
        copy._startTime = _startTime;
        return copy;
    }

    public static class Builder {
        private final MediaQueueItem _item;

        public Builder(MediaInfo media) {
            _item = new MediaQueueItem(media, INVALID_ITEM_ID);
        }

        public Builder setCustomData(JSONObject customData) {
            _item._customData = customData;
            return this;
        }

        public Builder setStartTime(double seconds) {
            _item._startTime = seconds;
            return this;
        }

        public MediaQueueItem build() {
            return _item;
        }
    }
}
