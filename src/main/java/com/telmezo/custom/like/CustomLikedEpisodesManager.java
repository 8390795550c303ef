/*
 * Keeps the logged user's liked episodes consistent between the local database and the server. A
 * local like or unlike writes the EpisodesLikes row on the io scheduler. On the main thread it
 * then updates the Episode, publishes the event and enqueues a LikeJob. Server state arrives
 * through SyncJob, which asks for the changes since the revision saved in Revisions, and through
 * isEpisodeLiked. Both server paths check QueuedJobs, so a change that is still queued is never
 * overwritten. The queue's factory rebuilds jobs from their type and payload, and each successful
 * login starts a new sync.
 */
package com.telmezo.custom.like;


import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.api.ApiResponseJsonParser;
import com.telmezo.data.api.ApiResponsePagerParser;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.collections.likes.events.LikedEpisodeStateChangeEvent;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.EpisodesLikes;
import com.telmezo.data.database.tables.QueuedJobs;
import com.telmezo.data.database.tables.Revisions;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.User;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.parsers.UserJsonParser;
import com.telmezo.data.queues.JobFactory;
import com.telmezo.data.queues.Queue;
import com.telmezo.data.queues.QueuesManager;
import com.telmezo.data.queues.jobs.Job;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.JsonUtil;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged user's liked episodes. Kept in the EpisodesLikes table, sent to the API by the
 * "liked_episodes" job queue (a pending like and unlike of one episode cancel out), synced from it
 * when created and after each login, and checked against it (episode_likes) when asked. Every
 * change is published on LIKED_EPISODE_STATE_CHANGE.
 */
public class CustomLikedEpisodesManager {

    /**
     * Queue name, also used to look up pending jobs in QueuedJobs.
     */
    private static final String QUEUE = "liked_episodes";
    /**
     * Job type names; a LikeJob reports one as its name and the other as its opposite, and
     * _hasPendingJob checks both.
     */
    private static final String LIKE = "like";
    private static final String UNLIKE = "unlike";
    private static final String SYNC = "sync";
    /**
     * Revisions key under which the last synced revision is saved for each user.
     */
    private static final String REVISION = "likes";

    private final EventBus _bus;
    private final UserManager _userManager;
    private final DatabaseManager _database;
    private final ApiClient _api;
    private final QueuesManager _queues;
    private final Queue _queue;

    public CustomLikedEpisodesManager(EventBus bus, UserManager userManager, DatabaseManager database, ApiClient api, QueuesManager queues) {
        _bus = bus;
        _userManager = userManager;
        _database = database;
        _api = api;
        _queues = queues;

        // The factory turns a stored job type, user, token and payload back into a job, or returns
        // null when it cannot.
        _queue = new Queue.Builder(QUEUE)
                .backgroundActive(true)
                .factory(new JobFactory() {
                    @Override
                    public Job create(String type, User user, ApiToken token, JSONObject payload) {
                        // Both job kinds use the user's id in their routes, so no job is built
                        // without a user.
                        if (user == null) {
                            return null;
                        }
                        // A sync needs no payload; its key is the user id.
                        if (SYNC.equals(type)) {
                            return new SyncJob(user, token);
                        }
                        // Any other type is read as a like or unlike. optInt gives 0 for a missing
                        // episode_id, so a missing payload or id yields no job. Only the exact
                        // LIKE type makes a like; any other string becomes an unlike.
                        int episodeId = payload != null ? payload.optInt("episode_id") : 0;
                        return episodeId > 0 ? new LikeJob(user, token, new Episode(episodeId), LIKE.equals(type)) : null;
                    }
                })
                .build();
        // Registration comes before the sync() call below, which adds a job to this queue.
        _queues.registerQueue(_queue);

        // Login events are handled on the main thread.
        _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAuthStateChange());

        // Syncs at construction when a user is already logged in; otherwise sync does nothing.
        sync();
    }

    /**
     * False when logged out. Otherwise emits the stored answer, then the server's (which is stored)
     * unless a like or unlike of the episode is still to be sent or the server cannot be reached.
     */
    public Observable<Boolean> isEpisodeLiked(Episode episode) {
        // User and ids are read now, so the returned Observable keeps using them even if the login
        // changes before it is subscribed.
        final User user = _userManager.getLoggedUser();

        if (user == null || episode == null) {
            return Observable.just(false);
        }

        final int userId = user.getUserId();
        final int episodeId = episode.getEpisodeId();

        // Deferred: the table lookup runs at subscription, on the io scheduler set below.
        Observable<Boolean> local = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _database.getTable(EpisodesLikes.class).exists(userId, episodeId);
            }
        });

        // The request asks for the users who liked this episode, limited to this user's id; a
        // non-empty page means liked.
        Observable<Boolean> remote = _api.request(new ApiClient.RequestBuilder<ApiPager<User>>()
                .get()
                .route("episode_likes")
                .urlParams(ObjectUtil.mapStrings("episode_id", episodeId, "user_id", userId))
                .token(_userManager.getApiToken())
                .background(true)
                .parser(new ApiResponsePagerParser<User>(UserJsonParser.DECODER)))
            .filter(new Predicate<ApiPager<User>>() {
                @Override
                public boolean test(ApiPager<User> page) {
                    // Checked after the response arrives. If a like or unlike is queued, the
                    // server's answer is dropped and only the local value is emitted.
                    return !_hasPendingJob(episodeId);
                }
            })
            .map(new Function<ApiPager<User>, Boolean>() {
                @Override
                public Boolean apply(ApiPager<User> page) {
                    boolean liked = !page.getItems().isEmpty();
                    // The server's answer overwrites the local row; an insert uses the current
                    // time as likedAt.
                    _store(userId, episodeId, liked, _now());
                    return liked;
                }
            })
            .onErrorResumeNext(Observable.<Boolean>empty());

        // concatWith subscribes to remote only after local completes, so the stored value always
        // comes first. For example, stored false and server true gives false, then true. A failed
        // request ends after the single local value.
        return local.concatWith(remote).subscribeOn(RxSchedulers.io());
    }

    public void likeEpisode(Episode episode) {
        _change(episode, true);
    }

    public void unlikeEpisode(Episode episode) {
        _change(episode, false);
    }

    /**
     * Applies the server's changes since the last sync (does nothing when logged out).
     */
    public void sync() {
        User user = _userManager.getLoggedUser();

        if (user != null) {
            // The token is read now and travels with the job.
            _queues.addJob(_queue, new SyncJob(user, _userManager.getApiToken()));
        }
    }

    /**
     * Stored and published at once; the job sends it and takes it back if the server refuses it.
     */
    private void _change(final Episode episode, final boolean like) {
        // User and token are captured now, so the queued job is sent for this user even if the
        // login changes before it runs.
        final User user = _userManager.getLoggedUser();
        final ApiToken token = _userManager.getApiToken();

        if (user == null || episode == null) {
            return;
        }

        // The stored row and the Episode share one timestamp.
        final String likedAt = _now();

        // The database write runs on io. The Episode update, event and job follow on the main
        // thread only after the write succeeds.
        Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    _store(user.getUserId(), episode.getEpisodeId(), like, likedAt);
                    return like;
                }
            })
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultObserver<Boolean>() {
                @Override
                protected void _onNext(Boolean liked) {
                    // Unliking clears likedAt; the event carries this same Episode instance.
                    episode.setLikedAt(liked ? likedAt : null);
                    _publish(liked, Collections.singletonList(episode));
                    // The job is added last, after the row and the event already reflect the
                    // change.
                    _queues.addJob(_queue, new LikeJob(user, token, episode, liked));
                }
            });
    }

    /**
     * Applies one liked state to EpisodesLikes: an insert with likedAt when liked, a delete
     * otherwise. likedAt is unused on delete.
     */
    private void _store(int userId, int episodeId, boolean liked, String likedAt) {
        EpisodesLikes likes = _database.getTable(EpisodesLikes.class);

        if (liked) {
            likes.insert(userId, episodeId, likedAt);
        } else {
            likes.delete(userId, episodeId);
        }
    }

    /**
     * Looks jobs up by the same name and key that LikeJob reports; the key is the episode id as a
     * string, e.g. 42 becomes "42".
     */
    private boolean _hasPendingJob(int episodeId) {
        QueuedJobs jobs = _database.getTable(QueuedJobs.class);
        return jobs.getJob(QUEUE, LIKE, episodeId + "") != null || jobs.getJob(QUEUE, UNLIKE, episodeId + "") != null;
    }

    private void _publish(boolean liked, List<Episode> episodes) {
        // An empty list publishes nothing, so a sync with no additions or no removals sends no
        // event for that side.
        if (!episodes.isEmpty()) {
            _bus.publish(EventQueues.LIKED_EPISODE_STATE_CHANGE, liked
                    ? LikedEpisodeStateChangeEvent.added(episodes)
                    : LikedEpisodeStateChangeEvent.removed(episodes));
        }
    }

    private static String _now() {
        // The current time comes from the main-thread scheduler's clock and is formatted as an ISO
        // date-time in UTC.
        return FormatUtil.formatISODateTimeUTC(new Date(RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS)));
    }

    //---------------------------------------------
    // Jobs

    /**
     * A job of the user who asked for it, with that user's token.
     */
    private abstract class UserJob extends Job {

        final User _user;
        final ApiToken _token;

        UserJob(User user, ApiToken token) {
            _user = user;
            _token = token;
        }

        @Override
        public User getUser() {
            return _user;
        }

        @Override
        public ApiToken getApiToken() {
            return _token;
        }
    }

    /**
     * PUT (like) or DELETE (unlike) of route like_episode; undone locally when refused.
     */
    private class LikeJob extends UserJob {

        private final Episode _episode;
        private final boolean _like;

        LikeJob(User user, ApiToken token, Episode episode, boolean like) {
            super(user, token);
            _episode = episode;
            _like = like;
        }

        @Override
        public String getName() {
            // Name, opposite name and key together identify a pending change for one episode.
            return _like ? LIKE : UNLIKE;
        }

        @Override
        public String getOppositeName() {
            return _like ? UNLIKE : LIKE;
        }

        @Override
        public String getKey() {
            return _episode.getEpisodeId() + "";
        }

        @Override
        public JSONObject toPayload() {
            // put with a literal key and an int value is not expected to fail; any JSONException
            // becomes an unchecked error.
            try {
                return new JSONObject().put("episode_id", _episode.getEpisodeId());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Observable<?> execute() {
            // Like and unlike share route and URL parameters; only the HTTP method chosen below
            // differs.
            ApiClient.RequestBuilder<Void> request = new ApiClient.RequestBuilder<Void>()
                    .route("like_episode")
                    .urlParams(ObjectUtil.mapStrings("user_id", _user.getUserId(), "episode_id", _episode.getEpisodeId()))
                    .token(_token)
                    .background(true);
            return _api.request(_like ? request.put() : request.delete());
        }

        @Override
        public Observable<?> undo() {
            // Writes the opposite of this job's state, timestamped now, and publishes it, so
            // listeners see the episode return to its previous state.
            return Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    _store(_user.getUserId(), _episode.getEpisodeId(), !_like, _now());
                    _publish(!_like, Collections.singletonList(_episode));
                    return true;
                }
            });
        }
    }

    /**
     * Route like_episodes_sync from the stored revision; a change to an episode with a like or
     * unlike still to be sent is skipped (the local one wins).
     */
    private class SyncJob extends UserJob {

        SyncJob(User user, ApiToken token) {
            super(user, token);
        }

        @Override
        public String getName() {
            return SYNC;
        }

        @Override
        public String getKey() {
            // Keyed by user id, so sync jobs of different users stay distinct.
            return _user.getUserId() + "";
        }

        @Override
        public Observable<?> execute() {
            final int userId = _user.getUserId();
            final Revisions revisions = _database.getTable(Revisions.class);
            // A revision of 0 or less is sent as a null parameter.
            long revision = revisions.getRevision(REVISION, userId);

            return _api.request(new ApiClient.RequestBuilder<Long>()
                    .get()
                    .route("like_episodes_sync")
                    .urlParams(ObjectUtil.mapStrings("user_id", userId, "revision", revision > 0 ? revision : null))
                    .token(_token)
                    .background(true)
                    .parser(new ApiResponseEntityParser<Long>(new ApiResponseJsonParser<Long>() {
                        @Override
                        public Long parse(JSONObject data) throws JSONException {
                            List<Episode> added = new ArrayList<>();
                            List<Episode> removed = new ArrayList<>();
                            // A missing items array counts as no changes.
                            JSONArray items = data.optJSONArray("items");

                            for (int i = 0; items != null && i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                // getInt throws for an item without episode_id, which fails the
                                // whole parse before any revision is saved.
                                int episodeId = item.getInt("episode_id");
                                // An item with an episode object is a like; one without it is an
                                // unlike.
                                Episode episode = JsonUtil.optObject(item, "episode", EpisodeJsonParser.DECODER);

                                // Items for episodes with a queued change are skipped, but the
                                // revision below still moves past them.
                                if (!_hasPendingJob(episodeId)) {
                                    // The stored row falls back to now when created_at is absent,
                                    // but the Episode in the event keeps the possibly null value.
                                    String likedAt = JsonUtil.optString(item, "created_at");
                                    _store(userId, episodeId, episode != null, likedAt != null ? likedAt : _now());
                                    if (episode != null) {
                                        added.add(episode.setLikedAt(likedAt));
                                    } else {
                                        removed.add(new Episode(episodeId));
                                    }
                                }
                            }

                            // The revision is saved before the events are published. optLong gives
                            // 0 when revision is absent, so the next sync then sends none.
                            long revision = data.optLong("revision");
                            revisions.saveRevision(REVISION, userId, revision);
                            // Additions are published before removals, each as one event.
                            _publish(true, added);
                            _publish(false, removed);
                            return revision;
                        }
                    }, "sync")));
        }
    }

    private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent> {
        @Override
        protected void _accept(AuthStateChangeEvent e) {
            // Only AUTH_SUCCESS starts a sync; other auth states are ignored.
            if (e.getState() == AuthStateChangeEvent.State.AUTH_SUCCESS) {
                sync();
            }
        }
    }
}
