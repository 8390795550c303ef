/*
 * Tests DataManager in the app that TestApp sets up, through its data, prefs and bus helpers.
 * Cached data whose app id is 52443 is used offline. Cached data with another app id is replaced
 * by data fetched from the stub. A sync still publishes an update and keeps the EXPIRED state,
 * even right after a sync.
 */
package com.telmezo.custom;

import static org.junit.Assert.assertEquals;

import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.data.models.Show;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * DataManager's rules, in the app the Application builds.
 */
public class DataManagerTest extends TestApp {

    /**
     * Stores cached application data for the given app id, holding show 7.
     */
    private void _cache(int appId) {
        prefs.setUserApplicationData(new UserApplicationData(new UserApplication(appId), new Show(7)));
    }

    @Test
    public void usesCachedDataOfThisAppWithoutAFetch() throws Exception {
        // With the app offline, show 7 can only come from the cache.
        restartOffline();

        _cache(52443);
        data.init();
        assertEquals(DataManager.State.EXPIRED, data.getState());
        assertEquals(7, data.getShow().getShowId());
    }

    @Test
    public void cachedDataOfAnotherAppIsReplacedByTheFetchedOne() throws Exception {
        restartOffline();
        BackendStub.start();

        // App id 1 is not the built app's id (52443), so the cache is ignored and show 7001 comes
        // from the backend.
        _cache(1);
        data.init();
        awaitData(DataManager.State.EXPIRED);
        assertEquals(7001, data.getShow().getShowId());
    }

    @Test
    public void expiredIsCheckedAgainOnEverySyncWhateverTheLastSync() throws Exception {
        awaitData(DataManager.State.EXPIRED);
        // The last sync is set to now, so a time-gated check would skip; the update must still
        // arrive.
        prefs.setLastSyncCustomAppData(System.currentTimeMillis());
        final TestObserver<Object> updates = new TestObserver<>();
        // Subscribing before sync(false) ensures the update cannot be missed.
        bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED).subscribe(updates);

        data.sync(false);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates.valueCount() > 0;
            }
        });
        assertEquals(DataManager.State.EXPIRED, data.getState());
    }
}
