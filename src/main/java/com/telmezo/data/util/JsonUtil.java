package com.telmezo.data.util;

import com.telmezo.data.parsers.JsonDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtil.class);

    private JsonUtil() {}

    /**
     * Decodes a JSON object string; null on null or invalid input.
     */
    public static <T> T safeJsonDecode(String json, JsonDecoder<T> decoder) {
        if (json == null) {
            return null;
        }
        try {
            return decoder.decode(new JSONObject(json));
        } catch (JSONException e) {
            LOGGER.warn("Unable to decode JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * The string under key; null when the key is absent or JSON null (org.json's optString gives "").
     */
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The object under key decoded; null when the key is absent or JSON null.
     */
    public static <T> T optObject(JSONObject json, String key, JsonDecoder<T> decoder) throws JSONException {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : decoder.decode(value);
    }

    /**
     * The objects of the array under key decoded; null when the key is absent or JSON null.
     */
    public static <T> List<T> optList(JSONObject json, String key, JsonDecoder<T> decoder) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(decoder.decode(array.getJSONObject(i)));
        }
        return list;
    }
}
