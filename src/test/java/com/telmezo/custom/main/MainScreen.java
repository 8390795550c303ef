package com.telmezo.custom.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.common.adapter.StatusAdapter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.playback.PlaybackManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app booted as usual on the backend stand-in until DataManager settles (EXPIRED: the licence
 * check), then the main screen started by the test itself.
 */
class MainScreen {
    /** Its injected fields are the app's singletons. */
    final MainHeaderPresenter app = new MainHeaderPresenter();
    final PlaybackManager playback = new MainEpisodesAdapter(null)._playbackManager;
    MainActivity activity;

    MainScreen() throws Exception {
        BackendStub.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app._dataManager.getState() == DataManager.State.EXPIRED;
            }
        });
    }

    /** Starts the screen and waits for the first load of the list to end. */
    MainScreen start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list() != null && status().getItemCount() > 0 && !status().isLoading();
            }
        });
        return this;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    MenuItem item(int id) {
        return ((Toolbar) view(R.id.main_toolbar)).getMenu().findItem(id);
    }

    RecyclerView list() {
        return view(R.id.list);
    }

    StatusAdapter<?> status() {
        return (StatusAdapter<?>) list().getAdapter();
    }

    MainEpisodesAdapter episodes() {
        return (MainEpisodesAdapter) status().getOriginalAdapter();
    }

    /** The row at index, scrolled into view. */
    View row(final int index) throws Exception {
        list().scrollToPosition(index);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list().findViewHolderForAdapterPosition(index) != null;
            }
        });
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    Intent nextStarted() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}
