package com.telmezo.custom.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telmezo.custom.Application;
import com.telmezo.data.fcm.FcmManager;

import javax.inject.Inject;

/**
 * Receives push messages and hands their data to FcmManager, which publishes them on the bus.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Inject FcmManager _fcmManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Application.injector().inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        _fcmManager.onMessageReceived(message.getData());
    }
}
