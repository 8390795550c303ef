/*
 * Carries a batch of received push notifications as a list kept by reference. FcmManager publishes
 * one per message, wrapping the single notification in an immutable one-element list.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.PushNotification;

import java.util.List;

public class PushNotificationReceivedEvent {

    private final List<PushNotification> _notifications;

    private PushNotificationReceivedEvent(List<PushNotification> notifications) {
        _notifications = notifications;
    }

    public static PushNotificationReceivedEvent create(List<PushNotification> notifications) {
        return new PushNotificationReceivedEvent(notifications);
    }

    public List<PushNotification> getNotifications() {
        return _notifications;
    }
}
