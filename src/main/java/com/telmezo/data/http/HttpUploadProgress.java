/*
 * Immutable snapshot of bytes sent against the total for an upload, with a fraction and a string
 * for logs.
 */
package com.telmezo.data.http;

import java.util.Locale;

public class HttpUploadProgress {

    private final long _current;

    private final long _total;

    public HttpUploadProgress(long current, long total) {
        _current = current;
        _total = total;
    }

    public long getCurrent() {
        return _current;
    }

    public long getTotal() {
        return _total;
    }

    public float getPercentage() {
        // Returns a fraction, not a percent; 250 of 1000 gives 0.25. A zero total gives 0 instead
        // of dividing by zero.
        return getTotal() == 0 ? 0 : (float) ((double) getCurrent() / getTotal());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{ HttpUploadProgress %d/%d (%.0f%%) }", getCurrent(), getTotal(), getPercentage() * 100f);
    }
}
