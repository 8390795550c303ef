/*
 * Thread helpers; DefaultThreadFactory gives each thread it creates a numbered name.
 */
package com.telmezo.data.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtil {

    private ThreadUtil() {}

    /**
     * Names its threads "<name>-<n>".
     */
    public static class DefaultThreadFactory implements ThreadFactory {

        private final String _name;
        /**
         * Atomic so concurrent newThread calls never get the same number; numbering starts at 1.
         */
        private final AtomicInteger _count = new AtomicInteger();

        public DefaultThreadFactory(String name) {
            _name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // The thread is created but not started. With the name "io", the threads are io-1,
            // io-2 and so on.
            return new Thread(runnable, _name + "-" + _count.incrementAndGet());
        }
    }
}
