/*
 * Android service that owns the playback notification module and forwards its lifecycle to it.
 * onCreate injects the ImageLoader and builds the module with the playback channel and
 * notification id. onStartCommand hands every start intent to the module, and onDestroy lets the
 * module drop its foreground state and remove its notification. onBind returns a plain Binder,
 * which keeps a client bound but offers no methods.
 */
package com.telmezo.custom.system;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telmezo.custom.Application;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.system.modules.PlaybackSystemNotificationModule;

import javax.inject.Inject;

/**
 * Hosts the system notification modules. Application binds it for the life of the process; the
 * notifications' PendingIntents reach the modules through onStartCommand.
 */
public class SystemNotificationsService extends Service {

    private static final String CHANNEL_PLAYBACK = "playback";
    private static final int NOTIFICATION_PLAYBACK = 1;

    @Inject ImageLoader _imageLoader;

    private final IBinder _binder = new Binder();
    private PlaybackSystemNotificationModule _playbackModule;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection has to run before the module is built, because the module takes _imageLoader.
        Application.injector().inject(this);

        _playbackModule = new PlaybackSystemNotificationModule(this, CHANNEL_PLAYBACK, NOTIFICATION_PLAYBACK, _imageLoader);
        _playbackModule.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _playbackModule.onIntent(intent, flags, startId);
        // With START_NOT_STICKY, the system doesn't recreate the service after the process is
        // killed just to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The module is torn down before super.onDestroy(), so its exitForeground(true) call runs
        // while the service still exists.
        _playbackModule.onDestroy();
        super.onDestroy();
    }
}
