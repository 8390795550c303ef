/*
 * Robolectric tests that open the deep-link screen with a VIEW intent and check which screen it
 * starts next and what the playback manager it holds has loaded. Every test goes through open,
 * which builds and creates DeeplinkActivity, then awaits the condition from finishing(a) before
 * returning it. The caller then reads nextStarted and the activity's _playbackManager. loaded
 * polls that same manager until an episode is set and its state has left LOADING.
 */
package com.telmezo.custom.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.telmezo.TestApp;
import com.telmezo.custom.main.MainActivity;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeeplinkTest extends TestApp {

    /** Opens the link and answers the screen it leads to. */
    private static DeeplinkActivity open(String uri, int flags) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(flags);
        DeeplinkActivity a = Robolectric.buildActivity(DeeplinkActivity.class, intent).create().get();
        await(finishing(a));
        return a;
    }

    /** The episode the player took, once it has loaded it. */
    private static Episode loaded(final PlaybackManager playback) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both checks are needed. A non-null episode alone can be seen while the manager
                // is still LOADING, so isPlaying and the episode could be read before the load
                // settles.
                return playback.getCurrentEpisode() != null && playback.getState() != PlaybackManager.State.LOADING;
            }
        });
        return playback.getCurrentEpisode();
    }

    @Test
    public void episodeLinksPlayTheEpisodeAndOpenThePlayer() throws Exception {
        // The custom-scheme link names episode id 102 and the web link names a user and slug. They
        // are expected to resolve to 102 and 103 in array order, which is why the check uses 102 +
        // i.
        String[] links = {"telmezo52443://open/episode/102", "http://localhost:8181/www/user/ana-autora/o-segredo-do-arroz"};
        for (int i = 0; i < links.length; i++) {
            DeeplinkActivity a = open(links[i], 0);
            assertEquals(PlayerActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            assertEquals(102 + i, loaded(a._playbackManager).getEpisodeId());
            assertTrue(a._playbackManager.isPlaying());
        }
    }

    @Test
    public void aLinkFromHistoryDoesNotPlay() throws Exception {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is the only difference from a normal launch. The
        // player still opens and episode 101 still loads, but playback must not start.
        DeeplinkActivity a = open("telmezo52443://open/user/ana-autora/pao-de-casa", Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertEquals(PlayerActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals(101, loaded(a._playbackManager).getEpisodeId());
        assertFalse(a._playbackManager.isPlaying());
    }

    @Test
    public void otherShowUnknownAndBadLinksFallBackToMain() throws Exception {
        // Links expected to fall back to the main screen are: ids 901 and 999, a user path with no
        // episode slug, and a host other than the backend's. The link is the assertion message, so
        // a failure names it.
        String[] links = {"telmezo52443://open/episode/901", "telmezo52443://open/episode/999",
                "http://localhost:8181/www/user/ana-autora", "https://elsewhere.example.com/episode/101"};
        for (String link : links) {
            DeeplinkActivity a = open(link, 0);
            assertEquals(link, MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            assertNull(a._playbackManager.getCurrentEpisode());
        }
    }
}
