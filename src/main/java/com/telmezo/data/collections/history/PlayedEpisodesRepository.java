/*
 * Keeps a user's played episodes in local tables and syncs them with the server. Local work goes
 * through the Episodes and EpisodesPlays tables inside deferred Observables, so nothing runs until
 * subscription. _optional turns a null result into an empty completion, and _complete runs an
 * action and then completes empty. For a sync, getRevision reads the last revision and getChanges
 * pulls the server's changes since then. applyRemote merges each change, saveRevision stores the
 * new revision, and getUnsynced with push sends local plays back. migrateOwnership hands one
 * user's plays to another.
 */
package com.telmezo.data.collections.history;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.api.ApiResponseJsonParser;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.Episodes;
import com.telmezo.data.database.tables.EpisodesPlays;
import com.telmezo.data.database.tables.Revisions;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.SyncResult;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.parsers.JsonDecoder;
import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.JsonUtil;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's played episodes (play date and last position) in the episodes_plays table, synced
 * with the server's plays of that user.
 */
public class PlayedEpisodesRepository {

    /**
     * The key under which Revisions stores each user's plays revision; it is shared by getRevision
     * and saveRevision.
     */
    private static final String REVISION = "plays";

    private final DatabaseManager _database;
    private final ApiClient _api;

    public PlayedEpisodesRepository(DatabaseManager database, ApiClient api) {
        _database = database;
        _api = api;
    }

    /**
     * Completes empty when the play is already stored.
     */
    public Observable<SyncModel<Episode>> insertIntoDatabase(final int userId, final SyncModel<Episode> model) {
        // The episode row is upserted before the play row. The play is inserted with position 0
        // and a false flag, where applyRemote passes true.
        return _optional(new Callable<SyncModel<Episode>>() {
            @Override
            public SyncModel<Episode> call() throws Exception {
                _storeEpisode(model.getModel());
                // When insert reports false, the callable returns null, which _optional turns into
                // an empty completion.
                return _plays().insert(userId, model.getId(), model.getCreatedAt(), 0, false) ? model : null;
            }
        });
    }

    /**
     * Completes empty when the play is not stored.
     */
    public Observable<SyncModel<Episode>> updateIntoDatabase(final int userId, final SyncModel<Episode> model) {
        return _optional(new Callable<SyncModel<Episode>>() {
            @Override
            public SyncModel<Episode> call() throws Exception {
                _storeEpisode(model.getModel());
                return _plays().update(userId, model.getId(), model.getCreatedAt()) ? model : null;
            }
        });
    }

    /**
     * The server's plays changed since revision; a deleted play has no model.
     */
    public Observable<SyncResult<SyncModel<Episode>>> getChanges(int userId, long revision, ApiToken token) {
        return _api.request(new ApiClient.RequestBuilder<SyncResult<SyncModel<Episode>>>()
                .get()
                .route("plays_episodes_sync")
                .urlParams(ObjectUtil.mapStrings("user_id", userId, "revision", revision > 0 ? revision : null))
                .token(token)
                .background(true)
                .parser(new ApiResponseEntityParser<SyncResult<SyncModel<Episode>>>(new ApiResponseJsonParser<SyncResult<SyncModel<Episode>>>() {
                    @Override
                    public SyncResult<SyncModel<Episode>> parse(JSONObject data) throws JSONException {
                        return SyncResult.createFromJson(data, new JsonDecoder<SyncModel<Episode>>() {
                            @Override
                            public SyncModel<Episode> decode(JSONObject item) throws JSONException {
                                // An item without "episode" yields a model-less SyncModel, which
                                // applyRemote treats as a deletion.
                                String playedAt = JsonUtil.optString(item, "created_at");
                                Episode episode = JsonUtil.optObject(item, "episode", EpisodeJsonParser.DECODER);
                                if (episode != null) {
                                    episode.setPlayedAt(playedAt).setPlayedLastPosition(item.optLong("last_position"));
                                }
                                // getInt throws when episode_id is missing, so one such item fails
                                // the whole parse.
                                return new SyncModel<Episode>(item.getInt("episode_id")).setModel(episode).setCreatedAt(playedAt);
                            }
                        });
                    }
                }, "sync")));
    }

    public Observable<Long> getRevision(final int userId) {
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                return _database.getTable(Revisions.class).getRevision(REVISION, userId);
            }
        });
    }

    public Observable<Void> saveRevision(final int userId, final long revision) {
        return _complete(new Runnable() {
            @Override
            public void run() {
                _database.getTable(Revisions.class).saveRevision(REVISION, userId, revision);
            }
        });
    }

    /**
     * Applies a server change: emits true when the play was added, false when updated; completes
     * empty when it was deleted or a local change not pushed yet is kept.
     */
    public Observable<Boolean> applyRemote(final int userId, final SyncModel<Episode> change) {
        return _optional(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Episode episode = change.getModel();
                // A missing model deletes the play and completes empty.
                if (episode == null) {
                    _plays().delete(userId, change.getId());
                    return null;
                }
                _storeEpisode(episode);
                // Insert is tried first with the synced flag set. If it reports false, the play
                // row is taken to exist and updateFromRemote is tried. If that also reports false,
                // the callable returns null and the change completes empty.
                if (_plays().insert(userId, change.getId(), change.getCreatedAt(), episode.getPlayedLastPosition(), true)) {
                    return true;
                }
                return _plays().updateFromRemote(userId, change.getId(), change.getCreatedAt(), episode.getPlayedLastPosition()) ? false : null;
            }
        });
    }

    /**
     * Local plays not on the server yet.
     */
    public Observable<SyncModel<Episode>> getUnsynced(final int userId) {
        return Observable.defer(new Callable<ObservableSource<SyncModel<Episode>>>() {
            @Override
            public ObservableSource<SyncModel<Episode>> call() {
                List<SyncModel<Episode>> models = new ArrayList<SyncModel<Episode>>();
                // The unsynced play ids select that user's episodes. Each episode becomes a
                // SyncModel whose createdAt is its play date, and the query reruns on every
                // subscription.
                for (Episode episode : _database.getTable(Episodes.class).getEpisodes(userId, _plays().getUnsyncedIds(userId))) {
                    models.add(_model(episode));
                }
                return Observable.fromIterable(models);
            }
        });
    }

    /**
     * Sends a local play to the server and marks it synced.
     */
    public Observable<Void> push(final int userId, final SyncModel<Episode> play, ApiToken token) {
        // The position is read once, so the value sent to the server is the same one passed to
        // markSynced.
        final long position = play.getModel().getPlayedLastPosition();
        return _api.request(new ApiClient.RequestBuilder<Void>()
                .put()
                .route("plays_episode")
                .urlParams(ObjectUtil.mapStrings("user_id", userId, "episode_id", play.getId()))
                .bodyParams(ObjectUtil.mapStrings("played_at", play.getCreatedAt(), "last_position", position))
                .token(token)
                .background(true))
            .concatWith(_complete(new Runnable() {
                @Override
                public void run() {
                    _plays().markSynced(userId, play.getId(), play.getCreatedAt(), position);
                }
            }));
    }

    public Observable<Boolean> updateLastPosition(final int userId, final Episode episode, final long position) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _plays().updateLastPosition(userId, episode.getEpisodeId(), position);
            }
        });
    }

    /**
     * No older plays table exists in this app's schema: nothing to migrate.
     */
    public Observable<Boolean> migrateOldTable() {
        return Observable.just(false);
    }

    /**
     * True when an upgrade recreated the plays table, so a full sync must restore it.
     */
    public boolean hasStructuralChanges() {
        return _database.wasRecreated(EpisodesPlays.class);
    }

    /**
     * Moves the plays of fromUserId (e.g. 0, anonymous) to toUserId and emits each moved one.
     */
    public Observable<SyncModel<Episode>> migrateOwnership(final int fromUserId, final int toUserId) {
        return Observable.create(new ObservableOnSubscribe<SyncModel<Episode>>() {
            @Override
            public void subscribe(ObservableEmitter<SyncModel<Episode>> emitter) {
                // Each moved id is looked up under toUserId. When no episode row is found, a
                // SyncModel holding only the id is emitted.
                for (int episodeId : _plays().migrateOwnership(fromUserId, toUserId)) {
                    Episode episode = _database.getTable(Episodes.class).getEpisode(toUserId, episodeId);
                    emitter.onNext(episode != null ? _model(episode) : new SyncModel<Episode>(episodeId));
                }
                emitter.onComplete();
            }
        });
    }

    private EpisodesPlays _plays() {
        return _database.getTable(EpisodesPlays.class);
    }

    /**
     * A null episode is skipped, so a model-less SyncModel still gets its play row written.
     */
    private void _storeEpisode(Episode episode) throws Exception {
        if (episode != null) {
            _database.getTable(Episodes.class).upsert(episode);
        }
    }

    private static SyncModel<Episode> _model(Episode episode) {
        return new SyncModel<Episode>(episode.getEpisodeId()).setModel(episode).setCreatedAt(episode.getPlayedAt());
    }

    /**
     * Emits the callable's result, or completes empty when it is null.
     */
    private static <T> Observable<T> _optional(final Callable<T> callable) {
        // The callable runs at subscription. A thrown exception becomes onError, and a null result
        // becomes an empty completion instead of an error.
        return Observable.defer(new Callable<ObservableSource<T>>() {
            @Override
            public ObservableSource<T> call() throws Exception {
                T value = callable.call();
                return value == null ? Observable.<T>empty() : Observable.just(value);
            }
        });
    }

    private static Observable<Void> _complete(final Runnable action) {
        // The action runs at subscription. The result never emits an item, since Void has no
        // non-null value, so callers can only wait for completion.
        return Observable.defer(new Callable<ObservableSource<Void>>() {
            @Override
            public ObservableSource<Void> call() {
                action.run();
                return Observable.empty();
            }
        });
    }
}
