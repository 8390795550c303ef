package com.telmezo.data.rx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable whose exceptions are logged instead of reaching the thread or scheduler.
 */
public abstract class DefaultRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRunnable.class);

    @Override
    public final void run() {
        try {
            _run();
        } catch (Exception e) {
            LOGGER.error("Runnable " + getClass().getName() + " failed", e);
        }
    }

    protected abstract void _run();
}
