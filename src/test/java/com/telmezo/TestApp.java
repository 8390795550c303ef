package com.telmezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.Application;
import com.telmezo.custom.common.adapter.StatusAdapter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.main.MainActivity;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.player.PlayerControlsPresenter;
import com.telmezo.custom.preferences.CustomAppPreferencesManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.repositories.EpisodeRepository;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as it runs: Robolectric's Application (a new one each test, like a new process) with its
 * real DI, on the backend stand-in, settled behind the licence check (DataManager EXPIRED, which
 * stays). Tests start the screens they need. The app's singletons come from the Application's
 * injected fields; those only screens inject, from an injected PlayerControlsPresenter (di()).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestApp {
    protected BackendStub backend;
    protected Application app;
    protected EventBus bus;
    protected DataManager data;
    protected UserManager users;
    protected CustomAppPreferencesManager prefs;
    protected PlaybackManager playback;
    protected EpisodeRepository episodes;

    /** Up before the first app boots (Robolectric creates it before the test's own @Before). */
    @BeforeClass
    public static void startBackend() {
        BackendStub.start();
    }

    @Before
    public void boot() throws Exception {
        // Statics outlive a test in its Robolectric sandbox: a tap left pending by the last test
        // (its re-enabling post dropped with the main Looper's queue) would swallow this one's.
        field(DebouncingOnClickListener.class, "enabled").set(null, true);
        backend = BackendStub.start();
        app = (Application) RuntimeEnvironment.getApplication();
        _singletons();
        awaitData(DataManager.State.EXPIRED);
    }

    /** The next test is a new process: its stand-in starts from the data file again, and its crash handler (HockeyApp) is the only one. */
    @After
    public void reset() {
        BackendStub.start().reset();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private void _singletons() {
        bus = get(app, "_bus");
        data = get(app, "_dataManager");
        users = get(app, "_userManager");
        prefs = get(app, "_preferencesManager");
        playback = get(get(app, "_playbackPersistency"), "_playbackManager");
        episodes = get(playback, "_episodeRepository");
    }

    /** The next start: onCreate again over the same files (a new DI graph, as a new process has). */
    protected void restart() throws Exception {
        app.onCreate();
        _singletons();
    }

    /** The next start of a fresh install (no app data cached, nor API answers) with the stand-in down: DataManager ends in ERROR. */
    protected void restartOffline() throws Exception {
        prefs.setUserApplicationData(null);
        for (File cached : new File(app.getCacheDir(), "http").listFiles()) {
            cached.delete();
        }
        backend.stop();
        restart();
        awaitData(DataManager.State.ERROR);
    }

    /** An app singleton that only screens inject ("_chaptersManager", "_likeManager", "_chatManager"...). */
    public static <T> T di(String field) {
        PlayerControlsPresenter holder = new PlayerControlsPresenter();
        Application.injector().inject(holder);
        return get(holder, field);
    }

    public void awaitData(final DataManager.State state) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return data.getState() == state;
            }
        });
    }

    public void awaitState(final PlaybackManager.State state) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return playback.getState() == state;
            }
        });
    }

    public void login(String email, String password) throws Exception {
        users.authenticateWithCredentials(email, password);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return users.isUserLogged();
            }
        });
    }

    /** Loads the episode (as the stand-in has it), in the show's queue or alone, and plays it. */
    public Episode play(int episodeId, boolean showQueue) throws Exception {
        Episode episode = episodes.getEpisode(episodeId).blockingFirst();
        if (showQueue) {
            playback.load(episode, data.getShow());
        } else {
            playback.load(episode);
        }
        playback.play();
        awaitPlayback(episodeId, PlaybackManager.State.PLAYING);
        return episode;
    }

    public void awaitPlayback(final int episodeId, final PlaybackManager.State state) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Episode current = playback.getCurrentEpisode();
                return current != null && current.getEpisodeId() == episodeId && playback.getState() == state;
            }
        });
    }

    /** The main screen, once its list's first load has ended (items or the error row). */
    public static MainActivity openMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = main.findViewById(R.id.list);
                StatusAdapter<?> status = list != null ? (StatusAdapter<?>) list.getAdapter() : null;
                return status != null && status.getItemCount() > 0 && !status.isLoading();
            }
        });
        return main;
    }

    /** The player's carousel page of the current episode. */
    public View page(PlayerActivity player) {
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (playback.getCurrentEpisode().equals(f.getArguments().getSerializable("episode"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page of the current episode");
    }

    public static void awaitChapters(final Episode episode, final EpisodeChaptersManager chapters) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !chapters.getEpisodeChapters(episode).isEmpty();
            }
        });
    }

    //---------------------------------------------

    /** The activity built and shown, its first frame run. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        advance(10);
        return activity;
    }

    /** Runs the main Looper until the condition holds, its clock moving 10 ms a turn (frames, players, delays). */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(10, condition);
    }

    /** The same, the clock moving step ms a turn (0: it stands still); what is due runs before each check; 20 s at most. */
    public static void await(long step, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20000000000L;
        for (idle(); !condition.call(); idle()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
            advance(step);
        }
    }

    /** Runs what the main Looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main Looper's clock on, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap, then an idle: ButterKnife ignores taps until its re-enabling post has run. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Waits until the activity starts another one and answers its intent. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The device's network, up (Wi-Fi) or down; broadcast: the app is told of the change. */
    public static void setNetwork(boolean up, boolean broadcast) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ?
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (broadcast) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    /** The activity the given one starts, created and shown. */
    public static Activity next(Activity activity) throws Exception {
        Intent intent = nextStarted(activity);
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** A field of one of the app's objects (declared in its class or above). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + type);
    }
}
