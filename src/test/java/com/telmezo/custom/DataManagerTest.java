package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.data.models.Show;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DataManager's rules, in the app the Application builds.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final BackendStub _backend = BackendStub.start();
    private final Application _app = (Application) RuntimeEnvironment.getApplication();
    private final DataManager _data = _app._dataManager;

    private boolean _idleUntilState(final DataManager.State state) throws Exception {
        return AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _data.getState() == state;
            }
        });
    }

    private void _cache(int appId) {
        _app._preferencesManager.setUserApplicationData(new UserApplicationData(new UserApplication(appId), new Show(7)));
    }

    @Test
    public void usesCachedDataOfThisAppWithoutAFetch() throws Exception {
        _backend.stop();
        try {
            assertTrue(_idleUntilState(DataManager.State.ERROR));

            _cache(52443);
            _data.init();
            assertEquals(DataManager.State.EXPIRED, _data.getState());
            assertEquals(7, _data.getShow().getShowId());
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void cachedDataOfAnotherAppIsReplacedByTheFetchedOne() throws Exception {
        _backend.stop();
        assertTrue(_idleUntilState(DataManager.State.ERROR));
        BackendStub.start();

        _cache(1);
        _data.init();
        assertTrue(_idleUntilState(DataManager.State.EXPIRED));
        assertEquals(7001, _data.getShow().getShowId());
    }

    @Test
    public void expiredIsCheckedAgainOnEverySyncWhateverTheLastSync() throws Exception {
        assertTrue(_idleUntilState(DataManager.State.EXPIRED));
        _app._preferencesManager.setLastSyncCustomAppData(System.currentTimeMillis());
        TestObserver<Object> updates = new TestObserver<>();
        _app._bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED).subscribe(updates);

        _data.sync(false);
        assertTrue(AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates.valueCount() > 0;
            }
        }));
        assertEquals(DataManager.State.EXPIRED, _data.getState());
    }
}
