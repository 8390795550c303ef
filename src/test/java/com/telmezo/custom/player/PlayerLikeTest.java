/*
 * Drives the player's like button end to end. A click while logged out opens the login screen. The
 * like waits until that screen's result comes back after a login. The _liked helper builds a
 * polling condition that checks three views of the like state together, so each await passes only
 * when the button, the backend and the like manager all agree. The last steps show the button
 * following like events published on the bus and emptying on logout.
 */
package com.telmezo.custom.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telmezo.TestApp;
import com.telmezo.custom.auth.AuthActivity;
import com.telmezo.custom.like.CustomLikedEpisodesManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.collections.likes.events.LikedEpisodeStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.Episode;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PlayerLikeTest extends TestApp {

    /**
     * Logged out, the heart asks for login, and the like waits for it (rule); then the stand-in
     * stores the like, and the unlike. The heart follows the like events and empties on logout.
     */
    @Test
    public void likeAfterLogin() throws Exception {
        final Episode episode = play(120, false);
        PlayerActivity a = open(PlayerActivity.class, null);
        final PlayerLikeButton heart = a.findViewById(R.id.player_controls_like);
        click(heart);
        ShadowActivity.IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), auth.intent.getComponent().getClassName());

        login("rui@example.com", "rui-pass-3");
        // Logging in alone does not apply the like: the heart stays empty until the login screen's
        // result reaches the activity on the next line.
        assertFalse(heart.isHeartFull());
        shadowOf(a).receiveResult(auth.intent, 2, null);
        await(_liked(heart, episode, true));
        click(heart);
        await(_liked(heart, episode, false));

        // The event is published straight on the bus rather than caused by a click, so the full
        // heart after idle() shows the button listens to added-like events for its episode.
        bus.publish(EventQueues.LIKED_EPISODE_STATE_CHANGE, LikedEpisodeStateChangeEvent.added(Collections.singletonList(episode)));
        idle();
        assertTrue(heart.isHeartFull());
        users.logout();
        idle();
        assertFalse(heart.isHeartFull());
    }

    /** The heart, the stand-in, and the manager's stored and server (episode_likes) answers agree. */
    private Callable<Boolean> _liked(final PlayerLikeButton heart, final Episode episode, final boolean liked) {
        final CustomLikedEpisodesManager likes = di("_likeManager");
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The manager's stream is collected with toList().blockingGet(), so it must
                // complete and emit exactly two values, both equal to the expected state. One or
                // three emissions, or a single mismatch, keeps the await polling. The backend
                // check uses the same episode, 120, that play() started.
                return heart.isHeartFull() == liked && backend.liked(3, 120) == liked
                        && likes.isEpisodeLiked(episode).toList().blockingGet().equals(Arrays.asList(liked, liked));
            }
        };
    }
}
