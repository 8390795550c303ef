package com.telmezo.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.Application;
import com.telmezo.custom.data.DataManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.repositories.EpisodeRepository;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as it runs (real Application and DI) on the backend stand-in, settled behind the licence
 * check (EXPIRED); the data layer's singletons are taken from its graph.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DataApp {
    protected BackendStub backend;
    protected Application app;
    protected EventBus bus;
    protected PlaybackManager playback;
    protected EpisodeRepository episodes;
    protected DatabaseManager database;

    @BeforeClass
    public static void startBackend() {
        BackendStub.start();
    }

    @Before
    public void boot() throws Exception {
        backend = BackendStub.start();
        app = (Application) RuntimeEnvironment.getApplication();
        bus = get(app, "_bus");
        playback = get(get(app, "_playbackPersistency"), "_playbackManager");
        episodes = get(playback, "_episodeRepository");
        database = get(episodes, "_database");
        final DataManager data = get(app, "_dataManager");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.getState() == DataManager.State.EXPIRED;
            }
        });
    }

    /** A field of one of the app's objects. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return (T) field.get(owner);
                }
            }
        }
    }

    /** Runs the main Looper (10 ms of its clock a turn) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            advance(10);
            Thread.sleep(10);
        }
    }

    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void awaitState(final PlaybackManager.State state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.getState() == state;
            }
        });
    }

    /** Waits until the episode is the current one and playback is in that state. */
    public void awaitPlayback(final int episodeId, final PlaybackManager.State state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Episode current = playback.getCurrentEpisode();
                return current != null && current.getEpisodeId() == episodeId && playback.getState() == state;
            }
        });
    }
}
