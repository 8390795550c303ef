package com.telmezo.data.rx;

import io.reactivex.observers.DisposableObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A disposable observer with no-op hooks. Errors are logged unless _onError is overridden, and an
 * exception thrown by _onNext is logged rather than passed upstream.
 */
public abstract class DefaultObserver<T> extends DisposableObserver<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultObserver.class);

    @Override
    public final void onNext(T value) {
        try {
            _onNext(value);
        } catch (Exception e) {
            LOGGER.error("Observer " + getClass().getName() + " failed", e);
        }
    }

    @Override
    public final void onError(Throwable e) {
        _onError(e);
    }

    @Override
    public final void onComplete() {
        _onCompleted();
    }

    protected void _onNext(T value) {
    }

    protected void _onError(Throwable e) {
        LOGGER.error("Observer " + getClass().getName() + " got an error", e);
    }

    protected void _onCompleted() {
    }
}
