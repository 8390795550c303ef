/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a URI read through a DataSource. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource implements MediaSource {
    private final DataSource.Factory _dataSourceFactory;
    private final Uri _uri;

    private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        _dataSourceFactory = dataSourceFactory;
        _uri = uri;
    }

    @Override
    public InputStream open() throws IOException {
        return _dataSourceFactory.createDataSource().open(_uri);
    }

    public static final class Factory {
        private final DataSource.Factory _dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            _dataSourceFactory = dataSourceFactory;
        }

        /** The stand-in player knows WAV only and sniffs it itself, so the list is not kept. */
        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            return this;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(_dataSourceFactory, uri);
        }
    }
}
