package com.telmezo.custom.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.Application;
import com.telmezo.custom.data.DataManager;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as it runs (real Application and DI) against the backend stand-in, booted up to the
 * licence check (EXPIRED, which stays); the tests load playback and start the player themselves.
 */
class PlayerBoot {
    final BackendStub backend = BackendStub.start();
    /** Never shown: holds the app's injected singletons. */
    final PlayerControlsPresenter app = new PlayerControlsPresenter();
    final PlaybackManager playback;
    final UserManager users;

    PlayerBoot() throws Exception {
        Application.injector().inject(app);
        playback = app._playbackManager;
        users = get(RuntimeEnvironment.getApplication(), "_userManager");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (app._dataManager.getState() == DataManager.State.ERROR) {
                    app._dataManager.init();
                }
                return app._dataManager.getState() == DataManager.State.EXPIRED;
            }
        });
    }

    /** Loads the episode alone or in its show's queue and plays it. */
    Episode play(int episodeId, boolean showQueue) throws Exception {
        Episode episode = app._episodesRepository.getEpisode(episodeId).blockingFirst();
        if (showQueue) {
            playback.load(episode, episode.getShow());
        } else {
            playback.load(episode);
        }
        playback.play();
        awaitPlaying(episode, 0);
        return episode;
    }

    /** Waits until the episode (any when null) plays at or past the position. */
    void awaitPlaying(final Episode episode, final long position) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.isPlaying() && playback.getPosition() >= position
                        && (episode == null || episode.equals(playback.getCurrentEpisode()));
            }
        });
    }

    void awaitChapters(final Episode episode, final EpisodeChaptersManager chapters) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !chapters.getEpisodeChapters(episode).isEmpty();
            }
        });
    }

    PlayerActivity open() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The view of the carousel page of the current episode. */
    View page(PlayerActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (playback.getCurrentEpisode().equals(f.getArguments().getSerializable("episode"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page of the current episode");
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** A tap, then an idle: ButterKnife ignores taps until the frame after one. */
    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Runs the main Looper 10 ms on (its clock drives the players and the UI ticks). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return (T) field.get(target);
                }
            }
        }
    }
}
