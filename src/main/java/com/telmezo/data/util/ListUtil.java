package com.telmezo.data.util;

import java.util.List;

public final class ListUtil {

    private ListUtil() {}

    /**
     * When the list holds more than max items, removes the oldest (head) ones down to min.
     */
    public static void trimList(List<?> list, int min, int max) {
        if (list.size() > max) {
            list.subList(0, list.size() - min).clear();
        }
    }
}
