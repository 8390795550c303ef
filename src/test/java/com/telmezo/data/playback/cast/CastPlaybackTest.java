/*
 * Drives a Cast session against the app's playback: a receiver joining takes over the local queue
 * and position, local controls are sent to it, and its player state feeds back into the app's
 * playback state and session events. Queue items are turned into episodes and back by a
 * MediaQueueItemFactory built from the app config, so checks run on episode ids rather than raw
 * item data. When the session ends, playback comes back to the local player, paused at the
 * receiver's last position.
 */
package com.telmezo.data.playback.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telmezo.TestApp;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackSessionStateChangeEvent;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.playback.PlaybackManager.State;
import com.telmezo.data.playback.players.Player;
import com.telmezo.data.rx.DefaultConsumer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * A Cast receiver takes the playback over while its session lasts, follows the controls and
 * drives the app's playback state.
 */
public class CastPlaybackTest extends TestApp {
    /**
     * Session manager of the shared CastContext; tests start and end the receiver session through
     * it.
     */
    private SessionManager _sessions;
    private MediaQueueItemFactory _items;

    @Before
    public void cast() throws Exception {
        _sessions = CastContext.getSharedInstance(app).getSessionManager();
        // Built from the app's private _appConfig field, so the items it encodes and decodes match
        // the ones the app sends to the receiver.
        _items = new MediaQueueItemFactory.Android(get(app, "_appConfig"));
    }

    /** A receiver ("tv") connects; the session event is handled before the test goes on. */
    private RemoteMediaClient _connect() {
        _sessions.startSession("tv");
        // Advancing 10 ms lets the session start event reach the app before the remote client is
        // read.
        advance(10);
        return _sessions.getCurrentCastSession().getRemoteMediaClient();
    }

    private void _awaitReceiver(final RemoteMediaClient receiver, final int episodeId, final int state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // decode() can give null for an item it does not read as an episode, so the check
                // guards it before comparing the id.
                Episode current = _items.decode(receiver.getCurrentItem());
                return current != null && current.getEpisodeId() == episodeId && receiver.getPlayerState() == state;
            }
        });
    }

    /** The receiver has read the current item's media: its duration, as the app reports it. */
    private long _awaitDuration() throws Exception {
        // A duration above zero shows that the receiver has read the item's media.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.getDuration() > 0;
            }
        });
        return playback.getDuration();
    }

    @Test
    public void theReceiverTakesTheQueueFollowsTheControlsAndHandsBack() throws Exception {
        playback.load(new Episode(102), new Show(7001).setEpisodesSorting(Show.SORTING_OLDEST));
        playback.play();
        awaitPlayback(102, State.PLAYING);

        RemoteMediaClient receiver = _connect();
        _awaitReceiver(receiver, 102, MediaStatus.PLAYER_STATE_PLAYING);
        awaitPlayback(102, State.PLAYING);
        // The local queue is the first page (101-120): the receiver gets it from the current one
        assertEquals(19, receiver.getMediaStatus().getQueueItemCount());
        // While casting, the app holds no wake lock, since no audio plays on the device.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        String url = receiver.getMediaInfo().getContentId();
        assertEquals("http://api.localhost:8181/v2/episodes/102/play?application_id=customapp_52443", url);
        // The content id is fetched directly to check that it answers 200 with an audio content
        // type, as the receiver would fetch it.
        HttpURLConnection media = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, media.getResponseCode());
        assertTrue(media.getContentType().startsWith("audio/"));

        playback.pause();
        _awaitReceiver(receiver, 102, MediaStatus.PLAYER_STATE_PAUSED);
        awaitState(State.PAUSED);
        playback.seek(4000);
        // The seek is sent to the receiver while it is paused, so its stream position reads 4000
        // with no advance.
        assertEquals(4000, receiver.getApproximateStreamPosition());
        playback.play();
        _awaitReceiver(receiver, 102, MediaStatus.PLAYER_STATE_PLAYING);
        playback.moveNext();
        _awaitReceiver(receiver, 103, MediaStatus.PLAYER_STATE_PLAYING);
        playback.movePrev();
        _awaitReceiver(receiver, 102, MediaStatus.PLAYER_STATE_PLAYING);

        // The receiver reads the media's duration and moves on by itself at its end
        assertEquals(playback.getCurrentEpisode().getDuration(), _awaitDuration());
        // After movePrev the current episode is 102, so advancing by its whole duration makes the
        // receiver start 103 on its own.
        advance(playback.getDuration());
        awaitPlayback(103, State.PLAYING);
        advance(3000);
        // Position kept after 3000 ms of 103, to check that the local player resumes from the same
        // point when the session ends.
        long position = receiver.getApproximateStreamPosition();

        _sessions.endCurrentSession();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the local player knows segments
                return playback.getCurrentSegment() != null && playback.getState() == State.PAUSED;
            }
        });
        assertEquals(103, playback.getCurrentEpisode().getEpisodeId());
        assertEquals(position, playback.getPosition());
        // Back on the local player the full page of 20 (101 to 120) is loaded again, not the 19
        // items the receiver held.
        assertEquals(20, playback.getEpisodes().size());
    }

    @Test
    public void aRunningReceiverQueueIsTakenOver() throws Exception {
        // Another sender left the receiver playing 111 of [110, 111]
        RemoteMediaClient receiver = _connect();
        // Start index 1 makes 111 the current item of [110, 111], at position 0.
        receiver.queueLoad(_items.encode(Arrays.asList(new Episode(110), new Episode(111))).toArray(new MediaQueueItem[0]), 1, 0, null);
        _sessions.endCurrentSession();
        advance(10);
        // A local episode is loaded on purpose, so the test can show that the receiver's queue
        // replaces it on reconnect.
        playback.load(new Episode(102), new Show(7001));
        awaitPlayback(102, State.PAUSED);

        // The receiver's item id is kept to show that the reconnect adopts its item as it is
        // instead of loading the queue again.
        int item = receiver.getCurrentItem().getItemId();
        _connect();
        awaitPlayback(111, State.PLAYING);
        assertEquals(item, receiver.getCurrentItem().getItemId());
        assertEquals(2, receiver.getMediaStatus().getQueueItemCount());
        assertEquals(Arrays.asList(new Episode(110), new Episode(111)), playback.getEpisodes());
    }

    @Test
    public void receiverStatesMapOntoPlaybackStates() throws Exception {
        // A one-slot array lets the anonymous subscriber keep the latest event; UPDATED events are
        // dropped, so the slot holds the last start, pause or stop.
        final PlaybackSessionStateChangeEvent[] session = new PlaybackSessionStateChangeEvent[1];
        bus.queue(EventQueues.PLAYBACK_SESSION_STATE_CHANGE).subscribe(new DefaultConsumer<PlaybackSessionStateChangeEvent>() {
            @Override
            protected void _accept(PlaybackSessionStateChangeEvent event) {
                session[0] = event.getState() == PlaybackSessionStateChangeEvent.State.UPDATED ? session[0] : event;
            }
        });
        RemoteMediaClient receiver = _connect();
        playback.load(new Episode(101));

        // IDLE after the last item (FINISHED), stopped by another sender (CANCELED), failed (ERROR)
        for (Player.State idle : new Player.State[] {Player.State.ENDED, Player.State.IDLE, Player.State.ERROR}) {
            // play() starts 101 again on each round, since the receiver ended idle in the previous
            // one.
            playback.play();
            _awaitReceiver(receiver, 101, MediaStatus.PLAYER_STATE_PLAYING);
            awaitState(State.PLAYING);
            assertEquals(PlaybackSessionStateChangeEvent.State.PLAYING, session[0].getState());
            if (idle == Player.State.ENDED) {
                advance(_awaitDuration());
            } else if (idle == Player.State.IDLE) {
                receiver.stopByOtherSender();
            } else {
                receiver.failCurrentItem();
            }
            awaitState(State.PAUSED);
            // The player's private _player field must report the same idle cause that was forced
            // on the receiver.
            assertEquals(idle, ((Player) get(playback, "_player")).getState());
            // No audio focus is held on cast: a stop, not a pause
            assertEquals(PlaybackSessionStateChangeEvent.State.STOPPED, session[0].getState());
        }
    }
}
