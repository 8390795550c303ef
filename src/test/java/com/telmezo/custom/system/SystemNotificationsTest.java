/*
 * Tests the playback notification posted by SystemNotificationsService, which is built by hand
 * through Robolectric's service controller. _posted idles the main looper and reads notification
 * id 1. _send fires a pending intent and hands the service the start intent it produced, acting as
 * the system does. The tests check titles, actions and flags as playback changes, that the actions
 * drive playback, and that a swiped notification is not brought back by a late image.
 */
package com.telmezo.custom.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.telmezo.TestApp;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.data.playback.PlaybackManager.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The playback notification, as the system shows and uses it. */
public class SystemNotificationsTest extends TestApp {
    private ServiceController<SystemNotificationsService> _service;
    private NotificationManager _manager;

    @Before
    public void setUp() throws Exception {
        _service = Robolectric.buildService(SystemNotificationsService.class).create();
        _manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Application starts the service at launch. Clearing it leaves only intents sent by
        // the tests for getNextStartedService.
        shadowOf(app).clearStartedServices(); // the Application's binding
    }

    private Notification _posted() {
        idle();
        return shadowOf(_manager).getNotification(1);
    }

    /** What the system does with the notification's intents. */
    private void _send(PendingIntent intent) throws Exception {
        intent.send();
        // A sent PendingIntent is only recorded as a started service, so the test passes the
        // recorded intent to the service's start command itself.
        _service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    private static String _actions(Notification n) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : n.actions) {
            titles.append(action.title).append('|');
        }
        return titles.toString();
    }

    @Test
    public void followsPlaybackAndDrivesIt() throws Exception {
        play(124, true);
        Notification n = _posted();
        assertEquals(1, shadowOf(_service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(_service.get()).isForegroundStopped());
        assertEquals("24. Receitas da avó", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Conversas na Cozinha", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(data.getApplication().getPrimaryColor(), n.color);
        // Actions run previous, play or pause, next, so actions[1] toggles playback.
        assertEquals("Previous episode|Pause|Next episode|", _actions(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        _send(n.actions[1].actionIntent);
        awaitState(State.PAUSED);
        n = _posted();
        // While paused the service leaves the foreground and the notification drops its ongoing
        // flag, so it can be swiped away.
        assertTrue(shadowOf(_service.get()).isForegroundStopped());
        assertEquals("Previous episode|Play|Next episode|", _actions(n));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);

        _send(n.actions[1].actionIntent);
        awaitState(State.PLAYING);
        // Next moves from episode 124 to 123, and previous moves back to 124.
        _send(_posted().actions[2].actionIntent);
        assertEquals(123, playback.getCurrentEpisode().getEpisodeId());
        awaitState(State.PLAYING);
        _send(_posted().actions[0].actionIntent);
        assertEquals(124, playback.getCurrentEpisode().getEpisodeId());

        _send(_posted().contentIntent);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        playback.release();
        assertNull(_posted());
    }

    @Test
    public void noPreviousActionAtTheQueueStart() throws Exception {
        play(125, true);
        // Episode 125 starts the queue, so the previous action is left out and pause comes first.
        assertEquals("Pause|Next episode|", _actions(_posted()));
    }

    @Test
    public void aSwipedNotificationStaysGoneWhenItsImageComesLate() throws Exception {
        play(124, true);
        playback.pause();
        awaitState(State.PAUSED);
        PendingIntent swiped = _posted().deleteIntent;
        // An image still on its way when the user swipes the notification away
        SystemNotificationImageLoader images = get(get(_service.get(), "_playbackModule"), "_largeIconLoader");
        // An image load starts for a builder, then the notification is cancelled and its delete
        // intent is sent, as a swipe does, before the image arrives.
        images.load("http://localhost:8181/images/episode-101.png", new NotificationCompat.Builder(app, "playback"));
        _manager.cancel(1);
        _send(swiped);

        // The late bitmap must not post the notification again.
        images.onResourceReady(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null);
        assertNull(_posted());
    }
}
