package com.telmezo.data.api;

import com.telmezo.data.http.HttpResponseParser;
import com.telmezo.data.parsers.JsonDecoder;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the object under key of a response body {"key": {...}}. A null key hands the whole body
 * to the parser (e.g. to read an array under some key itself).
 */
public class ApiResponseEntityParser<T> implements HttpResponseParser<T> {

    private final ApiResponseJsonParser<T> _parser;
    private final String _key;

    public ApiResponseEntityParser(ApiResponseJsonParser<T> parser, String key) {
        _parser = parser;
        _key = key;
    }

    public ApiResponseEntityParser(final JsonDecoder<T> decoder, String key) {
        this(new ApiResponseJsonParser<T>() {
            @Override
            public T parse(JSONObject data) throws JSONException {
                return decoder.decode(data);
            }
        }, key);
    }

    @Override
    public T parse(Headers headers, String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return _parser.parse(_key == null ? json : json.getJSONObject(_key));
    }
}
