/*
 * Turns an already parsed JSON object into a value, possibly throwing JSONException.
 */
package com.telmezo.data.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface ApiResponseJsonParser<T> {

    T parse(JSONObject data) throws JSONException;
}
