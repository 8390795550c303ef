package com.telmezo.data.parsers;

import com.telmezo.data.util.JsonUtil;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe helpers of the model parsers that JsonUtil lacks. A null value is written as an absent
 * key (org.json's put(k, null) removes k), so decoding gives null back, not "" or [].
 */
final class Json {

    private Json() {}

    static Integer optInteger(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getInt(key);
    }

    /**
     * Enums travel as lower-case names, read case-insensitively; unknown names read as null.
     */
    static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type) {
        String name = JsonUtil.optString(json, key);
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }

    static String enumName(Enum<?> value) {
        return value != null ? value.name().toLowerCase(Locale.US) : null;
    }

    static <T> JSONObject object(T model, JsonEncoder<T> encoder) throws JSONException {
        return model != null ? encoder.encode(model) : null;
    }

    static <T> JSONArray array(List<T> list, JsonEncoder<T> encoder) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (T item : list) {
            array.put(encoder.encode(item));
        }
        return array;
    }

    static String[] optStrings(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    static JSONArray array(String[] strings) {
        if (strings == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String s : strings) {
            array.put(s);
        }
        return array;
    }
}
