/*
 * Manages one notification of SystemNotificationsService under a fixed channel id and notification
 * id. Subclasses build a NotificationCompat.Builder and pass it to show() or enterForeground().
 * Both attach a dismiss intent and the last known large icon, post the notification, and then ask
 * SystemNotificationImageLoader to load the image for the given URL. The _visible flag is set on
 * posting and cleared by exitForeground(true) or by a dismiss intent recognised in onIntent.
 */
package com.telmezo.custom.system.modules;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.system.SystemNotificationHelper;
import com.telmezo.custom.system.SystemNotificationImageLoader;
import com.telmezo.custom.system.SystemNotificationsService;

/**
 * One notification of SystemNotificationsService: its channel, foreground state, large image and
 * swipe (dismiss intent) handling. Subclasses build the notification and react to its intents.
 */
public abstract class BaseSystemNotificationModule {

    private final SystemNotificationsService _service;
    private final String _channelId;
    private final int _notificationId;
    private final NotificationManagerCompat _manager;
    private final SystemNotificationImageLoader _largeIconLoader;
    /**
     * Subclasses read this flag through isVisible(); it is false until the first show() or
     * enterForeground().
     */
    private boolean _visible;

    public BaseSystemNotificationModule(SystemNotificationsService service, String channelId, int notificationId, ImageLoader imageLoader, @DrawableRes int defaultLargeIconRes) {
        _service = service;
        _channelId = channelId;
        _notificationId = notificationId;
        _manager = NotificationManagerCompat.from(service);
        // The default large icon is decoded from the resource once, here, and handed to the loader
        // together with the manager and the notification id.
        _largeIconLoader = new SystemNotificationImageLoader(service, imageLoader, _manager, notificationId,
                BitmapFactory.decodeResource(service.getResources(), defaultLargeIconRes));
    }

    public void onCreate() {
        // Notification channels exist only from API 26, so below that level no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) _service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(getNotificationChannel());
        }
    }

    public void onIntent(Intent intent, int flags, int startId) {
        // Swiped away: forget it, and keep a late image from posting it again
        if (SystemNotificationHelper.hasBeenDismissed(intent, _notificationId)) {
            _visible = false;
            _largeIconLoader.cancel();
        }
    }

    public void onDestroy() {
        // Passes true so the notification is removed as well, not just detached from the service.
        exitForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected abstract NotificationChannel getNotificationChannel();

    protected String getNotificationChannelId() {
        return _channelId;
    }

    protected SystemNotificationsService getService() {
        return _service;
    }

    protected Class<? extends Service> getServiceClass() {
        return SystemNotificationsService.class;
    }

    protected Resources getResources() {
        return _service.getResources();
    }

    protected boolean isVisible() {
        return _visible;
    }

    protected void enterForeground(NotificationCompat.Builder builder, String imageUrl) {
        // startForeground posts the notification and ties it to the service; the image load starts
        // only after the notification has been posted.
        _service.startForeground(_notificationId, _build(builder));
        _largeIconLoader.load(imageUrl, builder);
        _visible = true;
    }

    protected void exitForeground(boolean removeNotification) {
        // With removeNotification false, only the foreground tie is dropped: the notification
        // stays posted and _visible stays true.
        _service.stopForeground(removeNotification);
        if (removeNotification) {
            _largeIconLoader.cancel();
            // The notification is also cancelled by id, because a notification posted by show()
            // rather than startForeground isn't removed by stopForeground.
            _manager.cancel(_notificationId);
            _visible = false;
        }
    }

    protected void show(NotificationCompat.Builder builder, String imageUrl) {
        _manager.notify(_notificationId, _build(builder));
        _largeIconLoader.load(imageUrl, builder);
        _visible = true;
    }

    /**
     * Every posted version carries the dismiss intent, so a swipe can be recognised by
     * SystemNotificationHelper.hasBeenDismissed in onIntent.
     */
    private Notification _build(NotificationCompat.Builder builder) {
        // The last image is read before load(), which may replace it
        return builder.setDeleteIntent(SystemNotificationHelper.createDismissIntent(_service, _notificationId))
                .setLargeIcon(_largeIconLoader.getLastImage())
                .build();
    }
}
