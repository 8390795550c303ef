/*
 * Contract for model encoders; AdConfig's implementation returns null for a null model.
 */
package com.telmezo.data.parsers;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonEncoder<T> {

    JSONObject encode(T object) throws JSONException;
}
