package com.telmezo.custom.system;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Static helpers that tag notification intents with their notification id and recognise dismiss
 * intents.
 */
public abstract class SystemNotificationHelper {

    private static final String ACTION_DISMISS = "com.telmezo.custom.prod.app_52443.SystemNotificationsService.ACTION_DISMISS";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Create an intent for notification dismissal.
     *
     * @param context
     * @param notificationId
     * @return
     */
    public static PendingIntent createDismissIntent(Context context, int notificationId) {
        // hasBeenDismissed looks for this action. The service class routes the intent to
        // SystemNotificationsService.
        Intent intent = new Intent(ACTION_DISMISS, null, context, SystemNotificationsService.class);
        return createPendingIntent(context, notificationId, intent);
    }

    /**
     * Create a pending intent.
     *
     * The passed notification intent will be enriched with a specific notification
     * id, which later on we can read from the service to know which notification as been affected.
     *
     * @param context
     * @param notificationId
     * @param intent
     * @return
     */
    public static PendingIntent createPendingIntent(Context context, int notificationId, Intent intent) {
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // Using the notification id as request code keeps one PendingIntent per notification.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of keeping stale
        // ones.
        return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // *******************************************************************************************
    // Intent utils
    // *******************************************************************************************

    public static int getSystemNotificationId(Intent intent) {
        // Returns 0 for a null intent or a missing extra, so these cases can't be told apart from
        // a real id of 0.
        return intent != null ? intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0) : 0;
    }

    public static boolean hasBeenDismissed(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        return ACTION_DISMISS.equals(action);
    }

    public static boolean hasBeenDismissed(Intent intent, int systemNotificationId) {
        // Both action and id must match, so dismissing another notification returns false.
        return hasBeenDismissed(intent) && getSystemNotificationId(intent) == systemNotificationId;
    }

}
