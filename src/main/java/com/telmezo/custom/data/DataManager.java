/*
 * Keeps the current user application data (a show plus an application record) and a lifecycle
 * State, loading the data from a preferences cache or the repository and announcing changes on the
 * event bus. The constructor subscribes three handlers on the main thread: application start runs
 * _initState, and a move into FOREGROUND or any network state other than NONE runs sync(false).
 * _initState accepts only UNINITIALIZED or ERROR, and sync only runs once the state is READY or
 * EXPIRED. Every successful load goes through _setDataAndState, which stores the data, sets READY
 * or EXPIRED from the subscription flag, and publishes a state change event and a data updated
 * event.
 */
package com.telmezo.custom.data;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.events.DataManagerStateChangeEvent;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.custom.preferences.CustomAppPreferencesManager;
import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.ApplicationStartedEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.NetworkStateChangeEvent;
import com.telmezo.data.models.Show;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DataManager is a centralized place to retrieve the app data and
 * keep it updated.
 */
public class DataManager {

    private static Logger LOGGER = LoggerFactory.getLogger(DataManager.class);

    //---------------------------------------------
    // Properties
    //---------------------------------------------

    private final EventBus _bus;
    private final CustomAppConfig _config;
    private final CustomAppPreferencesManager _preferences;
    private final DataRepository _repository;

    /**
     * Set directly only in the constructor; after that it changes only through _setState, so each
     * real change publishes a DATAMANAGER_STATE_CHANGE event.
     */
    private State _state;

    /**
     * Null until the first load succeeds, which is why getShow and getApplication check for null.
     */
    private UserApplicationData _data;

    //---------------------------------------------
    // Constructor
    //---------------------------------------------

    public DataManager(
        EventBus bus,
        CustomAppConfig config,
        CustomAppPreferencesManager preferences,
        DataRepository repository) {
        _bus = bus;
        _config = config;
        _preferences = preferences;
        _repository = repository;

        // Set initial state
        _state = State.UNINITIALIZED;

        _data = null;

        // All three handlers, like the repository callbacks below, are delivered on the main
        // thread, so that is where they read and write _state and _data.
        _bus
            .queue(EventQueues.APPLICATION_STARTED)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleApplicationStartedEvent());

        _bus
            .queue(EventQueues.APP_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleApplicationStateChange());

        _bus
            .queue(EventQueues.NETWORK_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleNetworkStateChange());

    }

    //---------------------------------------------
    // Public methods
    //---------------------------------------------

    public State getState() { return _state; }

    /**
     * Returns null before any data is loaded; DeeplinkActivity treats a null show as not yet
     * initialized.
     */
    public Show getShow() {
        return _data != null ? _data.getShow() : null;
    }

    public UserApplication getApplication() {
        return _data != null ? _data.getApplication() : null;
    }

    /**
     * Runs the same initialization as the application started event; a second call returns early
     * in _initState unless the state is UNINITIALIZED or ERROR.
     */
    public void init() {
        _initState();
    }

    /**
     * Load application data from Telmezo API.
     */
    public void sync(boolean force) {
        // Make sure we initiated the data manager first
        if(!_isInitialized()) return;

        // Check if it was recently synced (within the last 6 hours)
        boolean wasRecentlySynced = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS) - _preferences.getLastSyncCustomAppData() < 21600000L;

        // Check if the app is expired (or invalid)
        boolean isExpired = _state == State.EXPIRED;

        // Before this point, sync returns unless the state is READY or EXPIRED. A forced sync or
        // an EXPIRED state always refetches; otherwise the fetch is skipped while less than
        // 21600000 ms have passed since the last persisted sync. Example: last sync at 1000000 and
        // now 20000000 gives 19000000, under the limit, so an unforced sync of a READY manager
        // returns here.
        if(!force && !isExpired && wasRecentlySynced) {
            return;
        }

        LOGGER.debug("Syncing user application data");

        // The result is persisted, which also refreshes the last sync time that the check above
        // compares against.
        _repository
            .getUserApplicationData(_config.getUserAppId())
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultObserver<UserApplicationData>() {
                @Override protected void _onNext(UserApplicationData appData) {
                    LOGGER.debug("User application data sync completed");

                    // Store the application data and then publish the
                    // state change and data updated events
                    _setDataAndState(appData, true);
                }
                // A failed sync only logs, so the state and the data already held stay as they
                // were.
                @Override protected void _onError(Throwable e) {
                    LOGGER.error("Error while syncing user application data: " + e.getMessage(), e);
                }
            });
    }

    //---------------------------------------------
    // Private methods
    //---------------------------------------------

    private void _initState() {
        // Make sure we're not initializing the data store twice
        if(_state != State.UNINITIALIZED && _state != State.ERROR) {
            // Both INITIALIZING, while a fetch is in flight, and READY or EXPIRED return here, so
            // repeated start events start at most one load. ERROR passes, so a failed first fetch
            // can be retried.
            return;
        }

        _setState(State.INITIALIZING);

        // Load user application data from preferences
        UserApplicationData userAppData = _preferences.getUserApplicationData();

        // The cache is used only when it holds an application whose id equals the configured user
        // app id. No cache, or data for another app, goes to the repository instead.
        if(userAppData != null
           && userAppData.getApplication() != null
           && userAppData.getApplication().getApplicationId() == _config.getUserAppId()) {

            LOGGER.debug("Data manager initialized (from cache)");
            // persist is false because the cache already holds this data, and leaving it unwritten
            // keeps the old sync time. The state is now READY or EXPIRED, so the following
            // sync(false) passes its initialized check and then decides on staleness.
            _setDataAndState(userAppData, false);

            // Sync in background
            sync(false);

        } else {
            _repository
                .getUserApplicationData(_config.getUserAppId())
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new DefaultObserver<UserApplicationData>() {
                    @Override protected void _onNext(UserApplicationData appData) {
                        LOGGER.debug("Data manager initialized (from api)");
                        _setDataAndState(appData, true);
                    }
                    @Override protected void _onError(Throwable e) {
                        LOGGER.error("Error while initializing data manager: " + e.getMessage(), e);
                        // ERROR lets a later start event or init call retry, since _initState
                        // accepts that state.
                        _setState(State.ERROR);
                    }
                });
        }
    }

    /**
     * Replaces the data and logs it. With persist, it writes the data and the current main-thread
     * scheduler time to preferences; that time is the one sync measures from.
     */
    private void _setData(UserApplicationData data, boolean persist) {
        _data = data;

        // Log current data
        LOGGER.info("--- CURRENT DATA ---");
        LOGGER.info("App Id:    " + _config.getUserAppId());
        LOGGER.info("Show:      " + (data != null && data.getShow() != null ? data.getShow().toString() : "null"));
        LOGGER.info("App Data:  " + (data != null && data.getApplication() != null ? data.getApplication().toString() : "null"));
        LOGGER.info("---------------------");

        // Persist the user application data, if required
        if(persist) {
            _preferences.setUserApplicationData(data);
            _preferences.setLastSyncCustomAppData(RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Equal states are ignored, so a sync that stays READY publishes no state event. The data
     * updated event is still sent by _setDataAndState.
     */
    private void _setState(State state) {
        // No change
        if (_state == state) return;

        _state = state;

        // Dispatch state change event
        _bus.publish(AppEventQueues.DATAMANAGER_STATE_CHANGE, DataManagerStateChangeEvent.create(_state));
    }

    /**
     * Only READY and EXPIRED count, and _setDataAndState is the only place that sets them, so data
     * has been stored at least once.
     */
    private boolean _isInitialized() {
        switch(_state) {
            case READY:
            case EXPIRED: return true;
            default      : return false;
        }
    }

    /**
     * Requires data with a non-null application, because the subscription flag is read without a
     * check. The data is stored before the state event, so listeners reacting to that event see
     * the new data through the getters.
     */
    private void _setDataAndState(UserApplicationData data, boolean persist) {
        // Store data
        _setData(data, persist);

        // Example: subscriptionActive true gives READY and false gives EXPIRED. In EXPIRED, every
        // trigger refetches, because sync skips its freshness check in that state.
        _setState(data.getApplication().getSubscriptionActive()
            ? State.READY
            : State.EXPIRED
        );

        // Publish the event to the bus
        _bus.publish(AppEventQueues.USER_APPLICATION_DATA_UPDATED, UserApplicationDataUpdatedEvent.create(data));
    }

    //---------------------------------------------
    // Rx handlers
    //---------------------------------------------

    private class HandleApplicationStartedEvent extends DefaultConsumer<ApplicationStartedEvent> {
        @Override
        protected void _accept(ApplicationStartedEvent event) {
            // Initialize the data manager as soon as the application is started
            _initState();
        }
    }

    private class HandleApplicationStateChange extends DefaultConsumer<AppStateChangeEvent> {
        @Override
        protected void _accept(AppStateChangeEvent event) {
            // Only entering FOREGROUND triggers a sync; every other app state is ignored.
            if (event.getCurrentState() != AppStateManager.State.FOREGROUND) return;
            sync(false);
        }
    }

    private class HandleNetworkStateChange extends DefaultConsumer<NetworkStateChangeEvent> {
        @Override
        protected void _accept(NetworkStateChangeEvent event) {
            // Any state other than NONE, such as a reconnect, triggers an unforced sync, which is
            // still subject to the six-hour check.
            if(event.getState() == NetworkService.State.NONE) return;
            sync(false);
        }
    }

    //---------------------------------------------
    // Enums
    //---------------------------------------------

    public enum State {
        /**
         * UNINITIALIZED until the first init, INITIALIZING while loading, READY or EXPIRED once
         * data is held, ERROR after a failed first fetch.
         */
        UNINITIALIZED,
        INITIALIZING,
        READY,
        EXPIRED,
        ERROR,
    }
}
