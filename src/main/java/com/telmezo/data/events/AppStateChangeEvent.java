/*
 * Carries an app state transition as a current and previous AppStateManager.State pair, built only
 * through create(), which takes the current state first. becameActive() reports a move out of
 * INACTIVE: INACTIVE to FOREGROUND gives true, while BACKGROUND to FOREGROUND gives false.
 */
package com.telmezo.data.events;

import com.telmezo.data.appstate.AppStateManager;

public class AppStateChangeEvent {

    private final AppStateManager.State _currentState;
    private final AppStateManager.State _previousState;

    private AppStateChangeEvent(AppStateManager.State currentState, AppStateManager.State previousState) {
        _currentState = currentState;
        _previousState = previousState;
    }

    public static AppStateChangeEvent create(AppStateManager.State current, AppStateManager.State previous) {
        return new AppStateChangeEvent(current, previous);
    }

    public AppStateManager.State getCurrentState() {
        return _currentState;
    }

    /**
     * True when the app went from INACTIVE to BACKGROUND or FOREGROUND.
     */
    public boolean becameActive() {
        return _previousState == AppStateManager.State.INACTIVE && _currentState != AppStateManager.State.INACTIVE;
    }
}
