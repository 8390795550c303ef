package com.telmezo.custom.playback;

import static com.telmezo.data.queues.QueuesManagerTest.await;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.Application;
import com.telmezo.custom.data.DataManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** The app as Robolectric boots it (real Application and DI) on the stand-in, its DataManager settled. */
public class PlaybackTestApp {
    public final Application app = (Application) RuntimeEnvironment.getApplication();
    public final EventBus bus = field(app, "_bus");
    public final DataManager data = field(app, "_dataManager");
    public final PlaybackManager playback;

    public PlaybackTestApp() throws Exception {
        BackendStub.start();
        PlaybackRemoteControlReceiver receiver = new PlaybackRemoteControlReceiver();
        Application.injector().inject(receiver);
        playback = receiver._playbackManager;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (data.getState() == DataManager.State.ERROR) {
                    data.init(); // it started before the stand-in
                }
                return data.getState() == DataManager.State.EXPIRED;
            }
        });
    }

    public void loadAndPlay(int episodeId) throws Exception {
        playback.load(new Episode(episodeId), data.getShow());
        awaitState(PlaybackManager.State.PAUSED);
        playback.play();
        awaitState(PlaybackManager.State.PLAYING);
    }

    public void awaitState(final PlaybackManager.State state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.getState() == state;
            }
        });
    }

    /** A field the app keeps to itself. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (ReflectiveOperationException e) {
                // declared higher up
            }
        }
    }
}
