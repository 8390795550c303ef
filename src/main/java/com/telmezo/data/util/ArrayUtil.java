/*
 * Small array helpers: concatenation, and a membership test that accepts null.
 */
package com.telmezo.data.util;

public final class ArrayUtil {

    private ArrayUtil() {}

    public static String[] merge(String[] first, String[] second) {
        // The result holds first and then second, so {a} and {b,c} give {a,b,c}; a null array
        // throws here.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * False for a null array.
     */
    public static <T> boolean contains(T[] array, T value) {
        if (array != null) {
            for (T item : array) {
                if (ObjectUtil.safeEquals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
