package com.telmezo.data.util;

public final class MathUtil {

    private MathUtil() {}

    /**
     * 0 when the value is not an int.
     */
    public static int safeParseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
