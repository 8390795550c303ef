package com.telmezo.data.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ObjectUtil {

    private ObjectUtil() {}

    public static boolean safeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a map from alternating keys and values, each turned into a String. Entries with a
     * null value are left out, so optional params can be passed as null.
     */
    public static Map<String, String> mapStrings(Object... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
            }
        }
        return map;
    }
}
