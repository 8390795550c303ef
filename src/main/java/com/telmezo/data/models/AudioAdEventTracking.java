package com.telmezo.data.models;

import java.io.Serializable;

/**
 * A tracking URL to call when an ad event happens.
 */
public class AudioAdEventTracking implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _url;

    public AudioAdEventTracking(String url) {
        _url = url;
    }

    public String getUrl() {
        return _url;
    }

    @Override
    public String toString() {
        return _url;
    }
}
