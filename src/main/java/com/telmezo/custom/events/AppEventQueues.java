/*
 * Holds the app's event queues as shared constants, one per event class. Publishers and
 * subscribers use the same instance to reach each other through the EventBus.
 */
package com.telmezo.custom.events;

import com.telmezo.custom.data.events.DataManagerStateChangeEvent;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.data.bus.EventQueue;

/**
 * The queues of the app's own events (the data layer's are in EventQueues).
 */
public final class AppEventQueues {

    /**
     * Not instantiable; only the static queues are used.
     */
    private AppEventQueues() {
    }

    /**
     * Each queue has its own name, and its type parameter fixes the event class carried on it.
     */
    public static final EventQueue<DataManagerStateChangeEvent> DATAMANAGER_STATE_CHANGE = new EventQueue<>("datamanager_state_change");
    public static final EventQueue<UserApplicationDataUpdatedEvent> USER_APPLICATION_DATA_UPDATED = new EventQueue<>("user_application_data_updated");
    public static final EventQueue<PlayerUIProgressChangeEvent> PLAYER_UI_PROGRESS_CHANGE = new EventQueue<>("player_ui_progress_change");
}
