/*
 * Checks that playback outlives a restart of the app and that a user's played or liked episodes
 * load as a queue. What was loaded comes back at the next start as the same episode and container,
 * but always PAUSED, even when it was PLAYING before. The queue tests write play and like rows
 * straight into the database with timestamps from _ago, then check that the queue follows those
 * times, newest first.
 */
package com.telmezo.data.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmezo.TestApp;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.EpisodesLikes;
import com.telmezo.data.database.tables.EpisodesPlays;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.models.UserCollection;
import com.telmezo.data.playback.PlaybackManager.State;
import com.telmezo.data.util.FormatUtil;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * What is loaded at exit is loaded again, paused, at the next start; a user's liked or played
 * episodes play as a queue.
 */
public class PlaybackPersistencyTest extends TestApp {

    /**
     * Gives an ISO UTC timestamp the given number of minutes before now; the 60000L keeps the
     * product in long, so 3 gives 180000 ms earlier.
     */
    private static String _ago(int minutes) {
        return FormatUtil.formatISODateTimeUTC(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void theEpisodeAndItsShowComeBackPausedAtTheNextStart() throws Exception {
        Show show = new Show(7001).setEpisodesSorting(Show.SORTING_OLDEST);
        playback.load(new Episode(102), show);
        playback.play();
        awaitPlayback(102, State.PLAYING);

        restart();
        awaitPlayback(102, State.PAUSED);
        // The show itself is loaded again, not only the episode, and with its oldest-first sorting
        // its queue starts at 101.
        assertTrue(playback.isContainerLoaded(show));
        assertEquals(101, playback.getEpisodes().get(0).getEpisodeId());
    }

    @Test
    public void likedAndPlayedEpisodesPlayAsAQueue() throws Exception {
        // Fetching 103 to 106 first stores them in the database that the play and like rows below
        // point to.
        for (int id = 103; id <= 106; id++) {
            episodes.getEpisode(id).blockingFirst();
        }
        DatabaseManager database = get(episodes, "_database");
        // Plays at 3 and 1 minutes ago and likes at 2 and 1 minutes ago give each list a clear
        // order by time.
        database.getTable(EpisodesPlays.class).insert(0, 103, _ago(3), 0, false);
        database.getTable(EpisodesPlays.class).insert(0, 104, _ago(1), 0, false);
        database.getTable(EpisodesLikes.class).insert(0, 105, _ago(2));
        database.getTable(EpisodesLikes.class).insert(0, 106, _ago(1));

        UserCollection played = new UserCollection(UserCollection.Type.PLAYED_EPISODES, 0);
        playback.load(new Episode(104), played);
        awaitPlayback(104, State.PAUSED);
        // Played episodes queue newest first: 104, played 1 minute ago, comes before 103, played 3
        // minutes ago.
        assertEquals(Arrays.asList(new Episode(104), new Episode(103)), playback.getEpisodes());

        UserCollection liked = new UserCollection(UserCollection.Type.LIKED_EPISODES, 0);
        playback.load(new Episode(105), liked);
        awaitPlayback(105, State.PAUSED);
        // The liked queue is also newest first, 106 then 105, while the loaded episode 105 stays
        // current.
        assertEquals(Arrays.asList(new Episode(106), new Episode(105)), playback.getEpisodes());
        playback.play();
        awaitPlayback(105, State.PLAYING);

        restart();
        awaitPlayback(105, State.PAUSED);
        assertTrue(playback.isContainerLoaded(liked));
    }
}
