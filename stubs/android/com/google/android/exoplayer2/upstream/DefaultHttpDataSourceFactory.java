/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: makes DefaultHttpDataSources. */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final DataSource _source;

    /** The listener is not used; redirects are followed only within a protocol. */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        _source = new DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis);
    }

    /** The stand-in's sources keep no state, so one serves every open. */
    @Override
    public DataSource createDataSource() {
        return _source;
    }
}
