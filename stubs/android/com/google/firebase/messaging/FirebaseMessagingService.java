/* Stand-in for Firebase messaging (push), which is not served here: the service the app's messaging service extends; a run
   delivers a message by calling onMessageReceived on a service built through Robolectric. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
