/* Stand-in for the Google Cast framework (a device), which is not served here: a media the receiver loads. */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String _contentId;

    private MediaInfo(String contentId) {
        _contentId = contentId;
    }

    public String getContentId() {
        return _contentId;
    }

    /** Only the content id is kept: the receiver stand-in plays and shows nothing. */
    public static class Builder {
        private final MediaInfo _info;

        public Builder(String contentId) {
            _info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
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
