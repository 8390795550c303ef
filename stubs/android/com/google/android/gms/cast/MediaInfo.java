/* Stand-in for the Google Cast framework (a device), which is not served here: a media the receiver loads. */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String _contentId;
    private int _streamType = STREAM_TYPE_BUFFERED;
    private MediaMetadata _metadata;
    private long _streamDuration;

    private MediaInfo(String contentId) {
        _contentId = contentId;
    }

    public String getContentId() {
        return _contentId;
    }

    public int getStreamType() {
        return _streamType;
    }

    public MediaMetadata getMetadata() {
        return _metadata;
    }

    /** In ms; 0 when not set. */
    public long getStreamDuration() {
        return _streamDuration;
    }

    public static class Builder {
        private final MediaInfo _info;

        public Builder(String contentId) {
            _info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            _info._streamType = streamType;
            return this;
        }

        /** Not kept: the receiver stand-in plays nothing. */
        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            _info._metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long durationMs) {
            _info._streamDuration = durationMs;
            return this;
        }

        public MediaInfo build() {
            return _info;
        }
    }
}
