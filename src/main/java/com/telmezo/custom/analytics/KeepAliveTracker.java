/*
 * Listens on the playback-state queue on the main thread and keeps at most one repeating timer: a
 * playing event starts it, and a non-playing event disposes it. Each tick sends the playback
 * keep_alive non-interaction event. The first tick comes ten minutes after playback starts, not at
 * once.
 */
package com.telmezo.custom.analytics;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * While an episode plays, sends a non-interaction analytics event every few minutes, so a long
 * listening session is not cut by the analytics session timeout (30 minutes without hits).
 */
public class KeepAliveTracker {

    private static final long INTERVAL_MINUTES = 10;

    private final GoogleAnalyticsManager _analytics;
    private Disposable _timer;

    public KeepAliveTracker(EventBus bus, GoogleAnalyticsManager analytics) {
        _analytics = analytics;

        bus.queue(EventQueues.PLAYBACK_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandlePlaybackStateChange());
    }

    private class HandlePlaybackStateChange extends DefaultConsumer<PlaybackStateChangeEvent> {
        @Override
        protected void _accept(PlaybackStateChangeEvent event) {
            // The null check makes repeated playing events keep the running timer instead of
            // stacking a second one.
            if (event.isPlaying() && _timer == null) {
                _timer = Observable.interval(INTERVAL_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES, RxSchedulers.mainThread())
                        .subscribe(new DefaultConsumer<Long>() {
                            @Override
                            protected void _accept(Long tick) {
                                _analytics.trackNonInteractionEvent("playback", "keep_alive");
                            }
                        });
            } else if (!event.isPlaying() && _timer != null) {
                // Cleared to null so the next playing event starts a fresh timer; a second
                // non-playing event then does nothing.
                _timer.dispose();
                _timer = null;
            }
        }
    }
}
