package com.telmezo.data.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message, built from its data map: "action" (e.g. "sync") and "what" (e.g. "user", "plays").
 */
public class PushNotification {

    public enum Action {
        SYNC,
        /**
         * Any action this app does not know.
         */
        UNKNOWN
    }

    private final HashMap<String, String> _data;

    public PushNotification(Map<String, String> data) {
        _data = data != null ? new HashMap<>(data) : new HashMap<String, String>();
    }

    public Action getAction() {
        String action = _data.get("action");
        for (Action a : Action.values()) {
            if (a.name().equalsIgnoreCase(action)) {
                return a;
            }
        }
        return Action.UNKNOWN;
    }

    public String getWhatFromData() {
        return _data.get("what");
    }

    @Override
    public String toString() {
        return "{ PushNotification " + _data + " }";
    }
}
