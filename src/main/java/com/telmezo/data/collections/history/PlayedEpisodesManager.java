/*
 * Keeps the played-episodes history for the logged user. Bus handlers on the main thread drive it.
 * Playback START records the episode as added or updated and starts a 30-second periodic save of
 * the play position, and STOP ends that save and stores the final position. Remote sync runs as
 * jobs on a "played_episodes" queue, registered only when sync is enabled. It is triggered by
 * login, "plays" push notifications, background fetch (at most daily) and structural changes found
 * at startup migration. The periodic task and the handlers share _subscription, and all of them
 * run on the main thread.
 */
package com.telmezo.data.collections.history;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.collections.history.events.PlayedEpisodeStateChangeEvent;
import com.telmezo.data.collections.history.jobs.PlayedEpisodesApplyRemote;
import com.telmezo.data.events.ApplicationStartedEvent;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.BackgroundFetchEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeEvent;
import com.telmezo.data.events.PushNotificationReceivedEvent;
import com.telmezo.data.events.UserCollectionReloadedEvent;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.PushNotification;
import com.telmezo.data.models.User;
import com.telmezo.data.models.UserCollection;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.queues.JobFactory;
import com.telmezo.data.queues.Queue;
import com.telmezo.data.queues.QueuesManager;
import com.telmezo.data.queues.jobs.Job;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayedEpisodesManager  {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayedEpisodesManager.class);
    
    private final EventBus              _bus;
    private final UserManager           _userManager;
    private final PlaybackManager        _playbackManager;
    private final PreferencesManager    _preferences;
    private final PlayedEpisodesRepository _repository;
    /**
     * This worker is on the main thread, so the periodic task runs on the same thread as the
     * handlers that start and stop it.
     */
    private final Scheduler.Worker      _worker;
    
    private final QueuesManager _queues;
    private final boolean _syncEnabled;
    /**
     * The queue is always built but registered only when sync is enabled. sync() returns early in
     * the same case, so no job is added to an unregistered queue.
     */
    private final Queue _queue;
    
    /**
     * Holds the periodic position-tracking task. It is non-null only while tracking is active.
     */
    private Disposable _subscription;
   
    @SuppressLint("CheckResult")
    public PlayedEpisodesManager(
        EventBus bus,
        UserManager userManager,
        PlaybackManager playbackManager,
        PlayedEpisodesRepository repository,
        QueuesManager queues,
        PreferencesManager preferences,
        boolean syncEnabled
    ) {
        _bus = bus;
        _userManager = userManager;
        _playbackManager = playbackManager;
        _repository = repository;
        _queues = queues;
        _preferences = preferences;
        _syncEnabled = syncEnabled;
        _worker = RxSchedulers.mainThread().createWorker();
        
        _queue = new Queue.Builder("played_episodes")
                .backgroundActive(true)
                .factory(new JobFactory() {
                    @Override
                    public Job create(String type, User user, ApiToken token, JSONObject payload) {
                        Job job = null;

                        if("apply_remote".equals(type)) {
                            job = PlayedEpisodesApplyRemote.fromPayload(
                                user, 
                                token, 
                                _bus, 
                                _repository, 
                                _preferences, 
                                payload
                            );
                        }

                        return job;
                    }
                })
                .build();

        if(_syncEnabled == true) {
            _queues.registerQueue(_queue);
        }
        
        // All five handlers observe on the main thread, so they never run at the same time as each
        // other or as the periodic task.
        _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAuthStateChange());

        _bus.queue(EventQueues.PLAYBACK_EPISODE_EVENT)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePlabackEpisodeEvent());
        
        _bus.queue(EventQueues.PUSH_NOTIFICATION_RECEIVE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePushNotification());
        
        _bus.queue(EventQueues.BACKGROUND_FETCH)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleBackgroundFetch());
        
        _bus.queue(EventQueues.APPLICATION_STARTED)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleApplicationStarted());
    }

    public void syncIfNeeded() {
        // With the last sync at 10:00, a call at 09:59 the next day is skipped. A lastSync later
        // than the current time also gives a negative difference, and that call is skipped too.
        long lastSync = _preferences.getLastSyncPlayedEpisodes();
        long currentTime = new Date().getTime();
        
        // at most one sync per day
        if(currentTime - lastSync < DateUtils.DAY_IN_MILLIS) {
            return;
        }
        
        sync(false);
    }

    public void sync(boolean force) {
        // Both a logged user and sync being enabled are required. The job captures the user and
        // token at the time it is queued.
        if(_userManager.isUserLogged() == false || _syncEnabled == false) {
            return;
        }

        _queues.addJob(_queue, new PlayedEpisodesApplyRemote(
            _userManager.getLoggedUser(),
            _userManager.getApiToken(),
            _bus,
            _repository, 
            _preferences,
            force
        ));
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------
    // tracking
    
    private void _addEpisode(final Episode episode, String addedAt) {
        // Writes the episode as played at addedAt and announces the change on the bus once the
        // database write succeeds.
        LOGGER.info("Adding episode " + episode.getEpisodeId() + " to played episode");
        
        int userId = _userManager.getLoggedUserId();
        
        final int episodeId = episode.getEpisodeId();
        final String createdAt = addedAt;
        
        SyncModel<Episode> model = new SyncModel<Episode>(episodeId)
                .setModel(episode)
                .setCreatedAt(addedAt);
        
        // The insert runs first. If it completes without an item, switchIfEmpty subscribes to the
        // update instead. The update Observable is built here but only runs in that case. Mapping
        // to true or false lets the observer publish added or updated.
        _repository.insertIntoDatabase(userId, model)
            .map(new Function<SyncModel<Episode>, Boolean>() {
                @Override
                public Boolean apply(SyncModel<Episode> model) throws Exception {
                    return true;
                }
            })
            .switchIfEmpty(_repository.updateIntoDatabase(userId, model)
            .map(new Function<SyncModel<Episode>, Boolean>() {
                @Override
                public Boolean apply(SyncModel<Episode> model) throws Exception {
                    return false;
                }
            }))
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultObserver<Boolean>() {
                @Override
                protected void _onNext(Boolean inserted) {
                    // playedAt on the in-memory episode is set only after a successful write, and
                    // on the main thread.
                    episode.setPlayedAt(createdAt);
                    _bus.publish(
                        EventQueues.PLAYED_EPISODE_STATE_CHANGE, 
                        inserted ? 
                            PlayedEpisodeStateChangeEvent.added(episode) :
                            PlayedEpisodeStateChangeEvent.updated(episode)
                    );
                }
                
                @Override
                protected void _onError(Throwable error) {
                    LOGGER.error("Got an error while tracking played episode. Message: " + error.getMessage(), error);
                }
            });
    }
    
    private void _updateLastPosition(final Episode episode, final long position) {
        // Live episodes have no stored position, so they are skipped.
        if(episode.isLive()) {
            return;
        }
        
        LOGGER.debug("Tracking last position for episode " + episode.getEpisodeId() + " with position: " + position);
   
        _repository.updateLastPosition(_userManager.getLoggedUserId(), episode, position)
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultObserver<Boolean>() {
                @Override
                protected void _onNext(Boolean res) {
                    // The in-memory position is changed only once the database write has reported
                    // success.
                    episode.setPlayedLastPosition(position);
                }
                
                @Override
                protected void _onError(Throwable error) {
                    LOGGER.error("Got an error while tracking last play position. Message: " + error.getMessage(), error);
                }
            });
    }
    
    private void _startTrackingPosition() {
        // This guard stops a second START from scheduling another task.
        if(_subscription != null) {
            return;
        }
        
        // The first save runs 30000 ms after start, then every 30000 ms. Example: a start at t=0
        // saves at 30 s, 60 s and so on while playing.
        _subscription = _worker.schedulePeriodically(
            new TrackPlaybackPosition(), 
            30000,
            30000,
            TimeUnit.MILLISECONDS
        ); 
    }
    
    private void _stopTrackingPosition() {
        if(_subscription == null) {
            return;
        }
        
        _subscription.dispose(); 
        // Clearing the field lets the next START schedule a new task.
        _subscription = null;
    }
    
    
    // -----------------------------------------------------------------------------------------------------------------------------------------
    // db
    
    protected void _migrateDataFromOldTable() {
        // On true, the old data was moved, and a reload event tells listeners to re-read the
        // played collection. On false, a forced full sync runs only if the repository reports
        // structural changes.
        _repository.migrateOldTable()
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultObserver<Boolean>() {
                @Override
                protected void _onNext(Boolean migrated) {
                    if(migrated == true) {
                        LOGGER.info("Played episodes migration completed");
                        _bus.publish(
                            EventQueues.USER_COLLECTION_RELOADED,
                            UserCollectionReloadedEvent.create(UserCollection.Type.PLAYED_EPISODES)
                        );
                    }
                    else if(_repository.hasStructuralChanges()) {
                        LOGGER.info("Detected structural changes on played episodes, start full sync");
                        sync(true);
                    }
                }
            });
    }
    
    
    // -----------------------------------------------------------------------------------------------------------------------------------------
    // worker
    
    private class TrackPlaybackPosition extends DefaultRunnable {
        protected void _run() {
            Episode episode = _playbackManager.getCurrentEpisode();
           
            // The task stops itself when playback is not running or there is no current episode. A
            // pause without a STOP event therefore ends tracking at the next 30-second tick.
            if(false == _playbackManager.isPlaying() || episode == null) {
                _stopTrackingPosition();
                return;
            }

            _updateLastPosition(episode, _playbackManager.getPosition());
        }
    }
    
    
    // -----------------------------------------------------------------------------------------------------------------------------------------
    // event handlers
    
    private class HandlePlabackEpisodeEvent extends DefaultConsumer<PlaybackEpisodeEvent> {
        protected void _accept(PlaybackEpisodeEvent event) {
            // Only START and STOP are handled; other states fall through.
            switch(event.getState()) {
                case START:
                    // The playback start time is stored as an ISO UTC string and becomes the
                    // created-at of the played record.
                    _addEpisode(event.getEpisode(), FormatUtil.formatISODateTimeUTC(event.getStart()));
                    _startTrackingPosition();
                break;
                
                case STOP:
                    _stopTrackingPosition();
                    // For an ended episode, 0 is stored instead of the stop position.
                    if(event.isEnded()) {
                        _updateLastPosition(event.getEpisode(), 0);
                    }
                    else {
                        _updateLastPosition(event.getEpisode(), event.getPosition());
                    }
                break;
            }
        }
    }

    private class HandlePushNotification extends DefaultConsumer<PushNotificationReceivedEvent> {
        protected void _accept(PushNotificationReceivedEvent event) {
            // Each matching notification calls sync on its own, so two matching notifications in
            // one event queue two jobs.
            for(PushNotification notification: event.getNotifications()) {
                if(
                       notification.getAction().equals(PushNotification.Action.SYNC) && 
                       ObjectUtil.safeEquals(notification.getWhatFromData(), "plays")
                ) {
                    sync(false);
                }
            }
        }
    }
    
    private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent> {
        protected void _accept(AuthStateChangeEvent event) {
            // Only a successful login is handled; other auth states are ignored.
            if(event.getState() != AuthStateChangeEvent.State.AUTH_SUCCESS) {
                return;
            }

            User user = _userManager.getLoggedUser();
            _userManager.getApiToken();
            
            // move episodes played while anonymous (user id 0) to the logged user
            _repository.migrateOwnership(0, user.getUserId())
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new DefaultObserver<SyncModel<Episode>>() {
                    @Override
                    protected void _onNext(SyncModel<Episode> model) {
                        Episode episode = model.getModel();
                        
                        if(episode != null) {
                            _bus.publish(EventQueues.PLAYED_EPISODE_STATE_CHANGE, PlayedEpisodeStateChangeEvent.added(episode));
                        }
                    }
                    
                    @Override
                    protected void _onError(Throwable error) {
                        LOGGER.error("Got an error while migrating anonymous played episodes. Message: " + error.getMessage(), error);
                        sync(false);
                    }
                    
                    @Override
                    protected void _onCompleted() {
                        sync(false);
                    }
                });
        }
    }

    private class HandleBackgroundFetch extends DefaultConsumer<BackgroundFetchEvent> {
        protected void _accept(BackgroundFetchEvent event) {
            // Background fetch goes through the daily gate in syncIfNeeded rather than calling
            // sync directly.
            syncIfNeeded();
        }
    }
    
    private class HandleApplicationStarted extends DefaultConsumer<ApplicationStartedEvent> {
        protected void _accept(ApplicationStartedEvent event) {
           // The migration of old-table data is started on each application start.
           _migrateDataFromOldTable();
        }
    }
}
