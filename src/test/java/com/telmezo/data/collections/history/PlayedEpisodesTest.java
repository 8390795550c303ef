/*
 * Plays episode 105 through the real playback and checks what the played-episodes repository
 * stores. The play should be recorded after ten seconds, its position saved on a tick, on pause
 * and as zero at the end, resumed from the saved position, and reported to the backend as plays
 * and stops statistics. A second test seeds a remote play for a user and a local play made before
 * login, then logs in. It waits for the sync to push the local play, pull the remote one and store
 * a revision. Events from the played-episode queue fill a list through the @Before subscription,
 * so tests read them by index in publish order.
 */
package com.telmezo.data.collections.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telmezo.TestApp;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.collections.history.events.PlayedEpisodeStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager.State;
import com.telmezo.data.repositories.UserRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.FormatUtil;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays are recorded from playback with their last position, resumed there, reported to the
 * statistics, and moved to the user and synced with the stand-in after login.
 */
public class PlayedEpisodesTest extends TestApp {
    /**
     * Filled from the bus by the subscription made in history(); index 0 is the first change after
     * setup.
     */
    private final List<PlayedEpisodeStateChangeEvent> _events = new ArrayList<>();
    private PlayedEpisodesRepository _repository;

    @Before
    public void history() throws Exception {
        // The repository that the app's played-episodes manager uses, reached through its
        // _repository member.
        _repository = get(get(app, "_playedEpisodesManager"), "_repository");
        bus.queue(EventQueues.PLAYED_EPISODE_STATE_CHANGE).subscribe(new DefaultConsumer<PlayedEpisodeStateChangeEvent>() {
            @Override
            protected void _accept(PlayedEpisodeStateChangeEvent event) {
                _events.add(event);
            }
        });
    }

    /**
     * Polls until the stored position of 105 matches, then returns it. A negative argument accepts
     * any position above zero, so the first tick can be awaited without knowing its value.
     */
    private long _saved(final long position) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                long saved = _saved();
                return position < 0 ? saved > 0 : saved == position;
            }
        });
        return _saved();
    }

    private long _saved() {
        // Reads what the database holds for 105, not what playback reports.
        return episodes.mapEpisodeActions(new Episode(105)).blockingFirst().getPlayedLastPosition();
    }

    /** The stand-in's last statistic of that kind has the value. */
    private void _awaitStat(final String kind, final String key, final String value) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray stats = backend.statistics(kind);
                // optString gives an empty string for a missing key, so an entry without that key
                // never matches.
                return stats.length() > 0 && value.equals(stats.getJSONObject(stats.length() - 1).optString(key));
            }
        });
    }

    @Test
    public void aPlayIsRecordedSavedResumedAndReported() throws Exception {
        // A quarter of the speed: the 17.8 s episode lasts past the first 30 s position tick
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("spPlaybackSpeed", 0.25f).commit();
        playback.load(new Episode(105));
        playback.play();
        awaitPlayback(105, State.PLAYING);

        // Counted after 10 s of play: recorded and reported
        advance(10000);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _events.size() == 1;
            }
        });
        assertEquals(PlayedEpisodeStateChangeEvent.State.ADDED, _events.get(0).getState());
        assertNotNull(episodes.getEpisode(105).blockingFirst().getPlayedAt());
        _awaitStat("plays", "episode_id", "105");
        // Forty seconds of clock in all, past the first position tick, so a saved position
        // appears.
        advance(30000);
        long ticked = _saved(-1);

        playback.pause();
        awaitState(State.PAUSED);
        long paused = playback.getPosition();
        // The pause came after the tick, so its position must be greater.
        assertTrue(paused > ticked);
        _saved(paused);
        _awaitStat("stops", "position", String.valueOf(paused));

        // The next play resumes there, and at the end 0 is saved
        playback.release();
        playback.load(new Episode(105));
        awaitPlayback(105, State.PAUSED);
        assertEquals(paused, playback.getPosition());
        playback.play();
        // Playback runs to the end and stops in PAUSED with the position equal to the duration.
        advance(25000);
        awaitPlayback(105, State.PAUSED);
        assertEquals(playback.getDuration(), playback.getPosition());
        _saved(0);
        // The second change is UPDATED because the play already exists from the first round.
        assertEquals(PlayedEpisodeStateChangeEvent.State.UPDATED, _events.get(1).getState());
        _awaitStat("stops", "ended", "true");
    }

    @Test
    public void afterLoginPlaysMoveToTheUserAndSync() throws Exception {
        UserRepository userRepository = get(users, "_repository");
        // Both seeded plays share this ISO-8601 UTC creation time.
        String now = FormatUtil.formatISODateTimeUTC(new Date());

        // A play of user 2 from another device, and one made here before login
        ApiToken token = userRepository.authenticateWithCredentials("lia@example.com", "lia-pass-2").blockingFirst();
        // A play of episode 103 at position 2500 is pushed straight to the backend for user 2, as
        // if from another device.
        _repository.push(2, new SyncModel<Episode>(103).setModel(new Episode(103).setPlayedLastPosition(2500)).setCreatedAt(now), token)
            .ignoreElements().blockingAwait();
        Episode local = episodes.getEpisode(102).blockingFirst();
        // User 0 holds plays made without a login; this play of 102 is stored and then given
        // position 4000.
        _repository.insertIntoDatabase(0, new SyncModel<Episode>(102).setModel(local).setCreatedAt(now)).blockingFirst();
        _repository.updateLastPosition(0, local, 4000).blockingFirst();

        // Logging in through the users object is what starts the move and the sync.
        users.authenticateWithCredentials("lia@example.com", "lia-pass-2");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject play = backend.play(2, 102);
                // The sync's last step
                return play != null && play.optLong("last_position") == 4000 && prefs.getLastSyncPlayedEpisodes() > 0;
            }
        });
        // The local play of 102 moved to user 2 and produced the first event.
        assertEquals(102, _events.get(0).getEpisode().getEpisodeId());
        // The remote play of 103 was pulled down with its position.
        assertEquals(2500, episodes.mapEpisodeActions(new Episode(103)).blockingFirst().getPlayedLastPosition());
        // A stored revision above zero shows that user 2's plays were synced.
        assertTrue(_repository.getRevision(2).blockingFirst() > 0);
    }
}
