/*
 * Receives a push message's data map, turns it into one PushNotification, logs it, and publishes
 * it on the bus.
 */
package com.telmezo.data.fcm;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PushNotificationReceivedEvent;
import com.telmezo.data.models.PushNotification;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the push messages the messaging service receives into PUSH_NOTIFICATION_RECEIVE events.
 */
public class FcmManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FcmManager.class);

    private final EventBus _bus;

    public FcmManager(EventBus bus) {
        _bus = bus;
    }

    public void onMessageReceived(Map<String, String> data) {
        PushNotification notification = new PushNotification(data);
        // Logged at info through the notification's string form.
        LOGGER.info("Push notification received: " + notification);

        // The event type carries a batch, so the single notification is wrapped in an immutable
        // one-element list.
        _bus.publish(EventQueues.PUSH_NOTIFICATION_RECEIVE,
                PushNotificationReceivedEvent.create(Collections.singletonList(notification)));
    }
}
