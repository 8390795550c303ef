package com.telmezo.data.appstate;

/**
 * Something that keeps the app active while no activity is started (e.g. playback). Registered
 * with AppStateManager.registerSource.
 */
public abstract class AppStateSource {

    private AppStateManager _manager;

    final void attach(AppStateManager manager) {
        _manager = manager;
        _onAttached();
    }

    /**
     * Called once registered; a good place to start following whatever makes the source active.
     */
    protected void _onAttached() {
    }

    public abstract boolean isSourceActive();

    /**
     * Tells the manager that isSourceActive() may have changed. Call on the main thread.
     */
    protected void notifySourceStateChanged() {
        if (_manager != null) {
            _manager._update();
        }
    }
}
