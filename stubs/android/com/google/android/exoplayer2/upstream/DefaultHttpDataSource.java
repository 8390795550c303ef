/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a GET through HttpURLConnection. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET for the URI and returns the body stream, whereas ExoPlayer's open takes a DataSpec,
 * returns a length and is read through read().
 */
public class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private final String _userAgent;
    private final int _connectTimeoutMillis;
    private final int _readTimeoutMillis;

    DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis) {
        _userAgent = userAgent;
        _connectTimeoutMillis = connectTimeoutMillis;
        _readTimeoutMillis = readTimeoutMillis;
    }

    /** A non-2xx status throws. */
    @Override
    public InputStream open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(_connectTimeoutMillis);
        connection.setReadTimeout(_readTimeoutMillis);
        if (_userAgent != null) {
            connection.setRequestProperty("User-Agent", _userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new InvalidResponseCodeException(code);
        }
        return connection.getInputStream();
    }
}
