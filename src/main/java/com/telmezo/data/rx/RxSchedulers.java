package com.telmezo.data.rx;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

/**
 * The schedulers the app uses, in one place.
 */
public final class RxSchedulers {

    private RxSchedulers() {
    }

    /**
     * Runs on the main Looper; its now() is the app's clock.
     */
    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler io() {
        return Schedulers.io();
    }

    public static Scheduler from(Executor executor) {
        return Schedulers.from(executor);
    }
}
