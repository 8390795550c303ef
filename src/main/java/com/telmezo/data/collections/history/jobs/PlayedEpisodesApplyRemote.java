/*
 * Runs a queued two-way sync of one user's plays: execute wraps _sync in an Observable that does
 * its work blocking on the subscribing thread and only completes or errors, never emitting items.
 * _sync pulls server changes and publishes an event for each one the repository applies. It then
 * saves the new revision, pushes each unsynced local play and stamps the sync time. Only the force
 * flag survives toPayload and fromPayload; user and token are handed in separately.
 */
package com.telmezo.data.collections.history.jobs;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.collections.history.PlayedEpisodesRepository;
import com.telmezo.data.collections.history.events.PlayedEpisodeStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.SyncResult;
import com.telmezo.data.models.User;
import com.telmezo.data.queues.jobs.Job;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.sync.SyncModel;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the user's plays: applies the server's changes since the stored revision (all of them when
 * forced), then pushes the local plays the server does not have yet.
 */
public class PlayedEpisodesApplyRemote extends Job {

    public static final String NAME = "apply_remote";

    private final User _user;
    private final ApiToken _token;
    private final EventBus _bus;
    private final PlayedEpisodesRepository _repository;
    private final PreferencesManager _preferences;
    /**
     * When true, getChanges is asked from revision 0 instead of from the stored revision.
     */
    private final boolean _force;

    public PlayedEpisodesApplyRemote(User user, ApiToken token, EventBus bus, PlayedEpisodesRepository repository, PreferencesManager preferences, boolean force) {
        _user = user;
        _token = token;
        _bus = bus;
        _repository = repository;
        _preferences = preferences;
        _force = force;
    }

    /**
     * Null without a user (e.g. a stored one that no longer deserializes).
     */
    public static PlayedEpisodesApplyRemote fromPayload(User user, ApiToken token, EventBus bus, PlayedEpisodesRepository repository, PreferencesManager preferences, JSONObject payload) {
        // A missing payload, or one without "force", yields a non-forced job.
        return user == null ? null : new PlayedEpisodesApplyRemote(user, token, bus, repository, preferences, payload != null && payload.optBoolean("force"));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getKey() {
        // Keyed by the user id as text, e.g. user 42 gives key "42".
        return String.valueOf(_user.getUserId());
    }

    @Override
    public JSONObject toPayload() {
        try {
            return new JSONObject().put("force", _force);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public User getUser() {
        return _user;
    }

    @Override
    public ApiToken getApiToken() {
        return _token;
    }

    @Override
    public Observable<?> execute() {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                try {
                    _sync();
                    emitter.onComplete();
                } catch (Throwable e) {
                    // blocking calls wrap checked errors (HttpError) in a RuntimeException
                    emitter.onError(e instanceof RuntimeException && e.getCause() != null ? e.getCause() : e);
                }
            }
        });
    }

    private void _sync() {
        int userId = _user.getUserId();
        long revision = _force ? 0 : _repository.getRevision(userId).blockingFirst();
        SyncResult<SyncModel<Episode>> changes = _repository.getChanges(userId, revision, _token).blockingFirst();

        for (SyncModel<Episode> change : changes.getItems()) {
            // blockingFirst(null) turns an empty result into null, and then no event is published.
            // True means the play was newly added, false that an existing one changed.
            Boolean added = _repository.applyRemote(userId, change).blockingFirst(null);
            if (added != null) {
                _bus.publish(EventQueues.PLAYED_EPISODE_STATE_CHANGE, added ?
                    PlayedEpisodeStateChangeEvent.added(change.getModel()) :
                    PlayedEpisodeStateChangeEvent.updated(change.getModel()));
            }
        }
        // Saved only after every change has been applied. A failure partway leaves the old
        // revision stored, so the next unforced run asks for the same changes again.
        _repository.saveRevision(userId, changes.getRevision()).ignoreElements().blockingAwait();

        // Runs only after the pull and the revision save; each push completes before the next one
        // starts.
        for (SyncModel<Episode> play : _repository.getUnsynced(userId).blockingIterable()) {
            _repository.push(userId, play, _token).ignoreElements().blockingAwait();
        }
        // Reached only when every step above succeeded. The time comes in milliseconds from the
        // main-thread scheduler's clock.
        _preferences.setLastSyncPlayedEpisodes(RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS));
    }
}
