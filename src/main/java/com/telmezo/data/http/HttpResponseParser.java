package com.telmezo.data.http;

import okhttp3.Headers;

import org.json.JSONException;

public interface HttpResponseParser<T> {

    /**
     * Turns a successful response into the result; null completes with no item.
     */
    T parse(Headers headers, String body) throws JSONException;
}
