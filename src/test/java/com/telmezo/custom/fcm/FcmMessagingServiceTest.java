/*
 * Test that feeds data-only pushes straight into the app's messaging service. It checks that each
 * push is published on the event bus and that its "sync" order runs for the user profile and for
 * the play history. The test signs in first, then clears the last plays-sync time so the final
 * wait can only pass through the push.
 */
package com.telmezo.custom.fcm;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;
import com.telmezo.TestApp;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.LoggedUserUpdatedEvent;
import com.telmezo.data.events.PushNotificationReceivedEvent;

import io.reactivex.observers.TestObserver;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A push delivered to the app's messaging service reaches the bus, and its "sync" orders run. */
public class FcmMessagingServiceTest extends TestApp {

    /**
     * Builds a RemoteMessage whose data map holds only "action" set to "sync" and "what" set to
     * the given target. Tests pass "user" or "plays".
     */
    private static RemoteMessage _sync(String what) {
        HashMap<String, String> data = new HashMap<>();
        data.put("action", "sync");
        data.put("what", what);
        return new RemoteMessage(data);
    }

    @Test
    public void pushesReachTheBusAndSyncTheUserAndThePlays() throws Exception {
        users.authenticateWithCredentials("ana@example.com", "ana-pass-1");
        // Signing in syncs the plays once
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return users.isUserLogged() && prefs.getLastSyncPlayedEpisodes() > 0;
            }
        });
        // Signing in already set the plays-sync time. Clearing it to 0 means the last await can
        // only pass if the "plays" push causes a fresh sync.
        prefs.setLastSyncPlayedEpisodes(0);
        // Both queues are subscribed before any push is sent, so events published during
        // onMessageReceived are captured.
        TestObserver<PushNotificationReceivedEvent> pushes = bus.queue(EventQueues.PUSH_NOTIFICATION_RECEIVE).test();
        final TestObserver<LoggedUserUpdatedEvent> updates = bus.queue(EventQueues.LOGGED_USER_UPDATE).test();
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

        service.onMessageReceived(_sync("user"));
        // This assertion runs right after onMessageReceived with no wait, so it requires the push
        // event to be on the bus by the time the call returns. The user update arrives later and
        // is awaited.
        assertEquals("user", pushes.values().get(0).getNotifications().get(0).getWhatFromData());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates.valueCount() == 1;
            }
        });
        // The refreshed profile published on the bus must be the signed-in user's.
        assertEquals("Ana Autora", updates.values().get(0).getUser().getFullname());

        service.onMessageReceived(_sync("plays"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getLastSyncPlayedEpisodes() > 0;
            }
        });
    }
}
