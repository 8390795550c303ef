/* Stand-in for the Google Cast framework (a device), which is not served here: a media the receiver loads. */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String _contentId;
    private int _streamType = STREAM_TYPE_BUFFERED;

    private MediaInfo(String contentId) {
        _contentId = contentId;
    }

    public String getContentId() {
        return _contentId;
    }

    public int getStreamType() {
        return _streamType;
    }

    /** Only the content id and stream type are kept: the receiver stand-in reads the media's duration and shows nothing. */
    public static class Builder {
        private final MediaInfo _info;

        public Builder(String contentId) {
            _info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            _info._streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public MediaInfo build() {
            return _info;
        }
    }
}
