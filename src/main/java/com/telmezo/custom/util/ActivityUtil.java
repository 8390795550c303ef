package com.telmezo.custom.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityUtil {

    // FragmentActivity accepts request codes up to 16 bits only.
    private static final int MAX_REQUEST_CODE = 0xFFFF;

    private static final AtomicInteger LAST_REQUEST_CODE = new AtomicInteger(0);

    private ActivityUtil() {}

    /**
     * A request code unique in this process (until 65535 codes were handed out), always in 1..0xFFFF.
     */
    public static int nextRequestCode() {
        while (true) {
            int current = LAST_REQUEST_CODE.get();
            int next = current >= MAX_REQUEST_CODE ? 1 : current + 1;

            if (LAST_REQUEST_CODE.compareAndSet(current, next)) {
                return next;
            }
        }
    }
}
