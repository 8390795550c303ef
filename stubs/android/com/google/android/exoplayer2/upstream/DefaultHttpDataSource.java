/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a GET through HttpURLConnection. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    private static final int MAX_REDIRECTS = 20;

    private final String _userAgent;
    private final int _connectTimeoutMillis;
    private final int _readTimeoutMillis;
    private final boolean _allowCrossProtocolRedirects;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        _userAgent = userAgent;
        _connectTimeoutMillis = connectTimeoutMillis;
        _readTimeoutMillis = readTimeoutMillis;
        _allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /** Follows redirects itself, so that http <-> https hops obey the flag; a non-2xx status throws. */
    @Override
    public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int hops = 0; ; hops++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(_connectTimeoutMillis);
            connection.setReadTimeout(_readTimeoutMillis);
            connection.setInstanceFollowRedirects(false);
            if (_userAgent != null) {
                connection.setRequestProperty("User-Agent", _userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code <= 308 && location != null && hops < MAX_REDIRECTS) {
                URL next = new URL(url, location);
                if (_allowCrossProtocolRedirects || next.getProtocol().equals(url.getProtocol())) {
                    connection.disconnect();
                    url = next;
                    continue;
                }
            }
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new InvalidResponseCodeException(code);
            }
            return connection.getInputStream();
        }
    }
}
