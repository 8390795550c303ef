/*
 * Immutable event carrying one DataManager state; it is built only through create and read by
 * listeners of DATAMANAGER_STATE_CHANGE.
 */
package com.telmezo.custom.data.events;

import com.telmezo.custom.data.DataManager;

public class DataManagerStateChangeEvent {

    private final DataManager.State _state;

    private DataManagerStateChangeEvent(DataManager.State state) {
        _state = state;
    }

    public static DataManagerStateChangeEvent create(DataManager.State state) {
        return new DataManagerStateChangeEvent(state);
    }

    public DataManager.State getState() {
        return _state;
    }
}
