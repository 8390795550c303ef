package com.telmezo.data.rx;

import io.reactivex.functions.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A consumer whose exceptions are logged, so one failing handler never ends its subscription.
 */
public abstract class DefaultConsumer<T> implements Consumer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConsumer.class);

    @Override
    public final void accept(T value) {
        try {
            _accept(value);
        } catch (Exception e) {
            LOGGER.error("Consumer " + getClass().getName() + " failed", e);
        }
    }

    protected abstract void _accept(T value);
}
