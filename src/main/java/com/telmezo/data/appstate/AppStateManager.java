/*
 * Derives a three-level app state from a count of started activities and a list of registered
 * sources. The constructor registers lifecycle callbacks that keep the count. Each callback, each
 * newly registered source and each source's notifySourceStateChanged call _update. _update
 * recomputes the state and publishes an AppStateChangeEvent carrying the new and previous state
 * only when the state actually differs.
 */
package com.telmezo.data.appstate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.EventQueues;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app is FOREGROUND while an activity is started, else BACKGROUND while a registered source is
 * active, else INACTIVE. Every change is published on APP_STATE_CHANGE. Runs on the main thread.
 */
public class AppStateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppStateManager.class);

    public enum State {
        INACTIVE,
        BACKGROUND,
        FOREGROUND
    }

    private final EventBus _bus;
    private final List<AppStateSource> _sources = new ArrayList<>();
    /**
     * Counts activities between onActivityStarted and onActivityStopped; it is touched only from
     * the lifecycle callbacks.
     */
    private int _startedActivities;
    /**
     * Also read by QueuesManager's thread (isAppActive).
     */
    private volatile State _state = State.INACTIVE;

    public AppStateManager(Context context, EventBus bus) {
        // The cast requires the application context to be an Application; a different Context type
        // would throw ClassCastException.
        _bus = bus;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    public State getState() {
        return _state;
    }

    public boolean isAppActive() {
        return _state != State.INACTIVE;
    }

    public void registerSource(AppStateSource source) {
        _sources.add(source);
        // The source is attached before _update, so _onAttached can set up whatever isSourceActive
        // reads.
        source.attach(this);
        // Recomputes at once, so a source that is already active moves INACTIVE to BACKGROUND
        // right away.
        _update();
    }

    void _update() {
        State state = State.INACTIVE;
        if (_startedActivities > 0) {
            state = State.FOREGROUND;
        } else {
            // Sources count only when no activity is started; the first active source is enough.
            for (AppStateSource source : _sources) {
                if (source.isSourceActive()) {
                    state = State.BACKGROUND;
                    break;
                }
            }
        }

        // Equal states publish nothing, so subscribers see only real transitions.
        if (state == _state) {
            return;
        }

        LOGGER.info("App state: {} -> {}", _state, state);
        // The old state is kept before the overwrite, so the event can carry both sides of the
        // change.
        State previous = _state;
        _state = state;
        _bus.publish(EventQueues.APP_STATE_CHANGE, AppStateChangeEvent.create(state, previous));
    }

    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            _startedActivities++;
            _update();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at zero, so a stop without a matching start cannot make the count negative.
            // For example, when one activity rotates, the stop drops the count to 0 but skips
            // _update, so the state stays FOREGROUND. The restart brings the count back to 1, and
            // _update then finds no change, so no event is published.
            _startedActivities = Math.max(0, _startedActivities - 1);
            // A recreated activity starts again at once: no state change in between.
            if (!activity.isChangingConfigurations()) {
                _update();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
