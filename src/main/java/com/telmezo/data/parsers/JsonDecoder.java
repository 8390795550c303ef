/*
 * Contract for model decoders: one JSON object in, one model out, or a JSONException.
 */
package com.telmezo.data.parsers;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonDecoder<T> {

    T decode(JSONObject json) throws JSONException;
}
