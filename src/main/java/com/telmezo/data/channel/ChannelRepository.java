/*
 * Stores channels and their episodes, backed by database tables and the API. Each database method
 * wraps one table call in a cold Observable. The call runs only on subscription, emits at most one
 * item and completes, or passes a caught exception to onError. For sync, getChanges fetches
 * changes after a revision, and the revision is kept in the Revisions table under the key
 * "channels" with 0 as the second argument. The channel-episode reads first block on
 * _updateChannelEpisodes, which fills the ChannelEpisodes table from the API only while it is
 * empty, and then query the database.
 */
package com.telmezo.data.channel;

import android.annotation.SuppressLint;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.api.ApiResponseJsonParser;
import com.telmezo.data.api.ApiResponsePagerParser;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.ChannelEpisodes;
import com.telmezo.data.database.tables.Channels;
import com.telmezo.data.database.tables.Revisions;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Channel;
import com.telmezo.data.models.ChannelEpisode;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.SyncResult;
import com.telmezo.data.parsers.ChannelEpisodeJsonParser;
import com.telmezo.data.parsers.ChannelJsonParser;
import com.telmezo.data.parsers.SyncModelJsonParser;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.sync.SyncableRepository;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelRepository implements SyncableRepository<SyncModel<Channel>> {
    
    private DatabaseManager _database;
    private EpisodeRepository _episodeRepository;
    private ApiClient       _api;
    
    public ChannelRepository(DatabaseManager database, EpisodeRepository episodeRepository, ApiClient api) {
        _database = database;
        _episodeRepository = episodeRepository;
        _api = api;
    }
    
    /**
     * Looks the channel up by modelId alone; userId is not used. A missing channel gives an
     * Observable that completes without any item rather than one that errors.
     */
    @Override
    public Observable<SyncModel<Channel>> getFromDatabase(final int userId, final int modelId) {
        return Observable.create(new ObservableOnSubscribe<SyncModel<Channel>>() {
            @Override
            public void subscribe(ObservableEmitter<SyncModel<Channel>> emitter) throws Exception {
                try {
                    
                    Channel channel = _database.getTable(Channels.class).getChannel(modelId);
                    if(channel != null) {
                        emitter.onNext(new SyncModel<Channel>(modelId).setModel(channel));
                    }
                    
                    emitter.onComplete();
                } 
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }

    /**
     * The emitted SyncModel takes its id from the channel the table returns, not from the input
     * model. Its createdAt is copied from the input. A null result from insert leaves subscribers
     * with an empty completion.
     */
    @Override
    public Observable<SyncModel<Channel>> insertIntoDatabase(final int userId, final SyncModel<Channel> model) {
        return Observable.create(new ObservableOnSubscribe<SyncModel<Channel>>() {
            @Override
            public void subscribe(ObservableEmitter<SyncModel<Channel>> emitter) throws Exception {
                try {
                    
                    Channel channel = _database.getTable(Channels.class).insert(model.getModel());
                    if(channel != null) {
                        emitter.onNext(
                                new SyncModel<Channel>(channel.getChannelId())
                                    .setModel(channel)
                                    .setCreatedAt(model.getCreatedAt())
                        );
                    }
                    
                    emitter.onComplete();
                } 
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    /**
     * Works like insertIntoDatabase but calls the table's update. A null result from the table
     * completes with no item.
     */
    @Override
    public Observable<SyncModel<Channel>> updateIntoDatabase(final int userId, final SyncModel<Channel> model) {
        return Observable.create(new ObservableOnSubscribe<SyncModel<Channel>>() {
            @Override
            public void subscribe(ObservableEmitter<SyncModel<Channel>> emitter) throws Exception {
                try {
                    
                    Channel channel = _database.getTable(Channels.class).update(model.getModel());
                    if(channel != null) {
                        emitter.onNext(
                                new SyncModel<Channel>(channel.getChannelId())
                                    .setModel(channel)
                                    .setCreatedAt(model.getCreatedAt())
                        );
                    }
                    
                    emitter.onComplete();
                } 
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    /**
     * Emits whatever boolean the table's delete returns for channelId, then completes.
     */
    @Override
    public Observable<Boolean> deleteFromDatabase(final int userId, final int channelId) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    emitter.onNext(_database.getTable(Channels.class).delete(channelId));
                    emitter.onComplete();
                } 
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    /**
     * The revision is reset to 0 before the rows are cleared. With revision 0, the next getChanges
     * fails the revision > 0 test and sends no revision parameter. This has no try/catch like the
     * other methods, so a table exception escapes subscribe itself.
     */
    @Override
    public Observable<Void> truncate(final int userId) {
        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                _database.getTable(Revisions.class).saveRevision("channels", 0, 0L);
                _database.getTable(Channels.class).truncate();
                
                emitter.onComplete();
            }
        });
    }
    
    /**
     * Requests the "channels_sync" route in background mode. The entity parser reads the "sync"
     * object. Each change is parsed with "channel_id" as its id and "channel" as its payload,
     * using the channel decoder and encoder. Example: revision 42 adds revision=42 to the URL,
     * while 0 or a negative value sends no parameters. userId and token are not used here.
     */
    @Override
    public Observable<SyncResult<SyncModel<Channel>>> getChanges(int userId, final long revision, final ApiToken token) {
        
        return _api.request(new ApiClient.RequestBuilder<SyncResult<SyncModel<Channel>>>()
                .get()
                .route("channels_sync")
                .urlParams(
                        (revision > 0 ? ObjectUtil.mapStrings("revision", revision) : null)
                )
                .background(true)
                .parser(new ApiResponseEntityParser<SyncResult<SyncModel<Channel>>>(
                    new ApiResponseJsonParser<SyncResult<SyncModel<Channel>>>() {
                        public SyncResult<SyncModel<Channel>> parse(JSONObject data) throws JSONException {
                            return SyncResult.createFromJson(data, new SyncModelJsonParser<Channel>(
                                "channel_id",
                                "channel",
                                ChannelJsonParser.DECODER,
                                ChannelJsonParser.ENCODER
                            ));
                        }
                    },
                    "sync"
                ))
        );
    }
    
    /**
     * Reads the stored channels revision, the value getChanges expects as its starting point.
     */
    @Override
    public Observable<Long> getRevision(int userId) {
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                try {
                    emitter.onNext(_database.getTable(Revisions.class).getRevision("channels", 0));
                    emitter.onComplete();
                } 
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    /**
     * Stores the revision under the same "channels"/0 key that getRevision and truncate use.
     */
    @Override
    public Observable<Void> saveRevision(int userId, final long revision) {
        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                try {
                    _database.getTable(Revisions.class).saveRevision("channels", 0, revision);
                    emitter.onComplete();
                } 
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------
    // channel episodes management
    
    @SuppressLint("CheckResult")
    public Observable<ChannelEpisode> getFirstChannelEpisode(final int userId, final int channelId) {
        // Makes sure the channel's episodes are stored locally, then emits the first stored
        // episode for this user and channel, or completes empty when there is none.
        return Observable.create(new ObservableOnSubscribe<ChannelEpisode>() {
            @Override
            public void subscribe(ObservableEmitter<ChannelEpisode> emitter) throws Exception {
                try {
                    // blockingLast waits on this thread until the fill finishes. The fill emits no
                    // items, so the null default is returned. Its error is rethrown here and
                    // reaches onError through the catch.
                    _updateChannelEpisodes(channelId).blockingLast(null);
                    ChannelEpisode episode = _database.getTable(ChannelEpisodes.class).getFirstChannelEpisode(userId, channelId);
                    
                    if(episode != null) {
                        emitter.onNext(episode);
                    }
                    
                    emitter.onComplete();
                }
                catch(Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    @SuppressLint("CheckResult")
    public Observable<ApiPager<Episode>> getEpisodes(final int userId, final int channelId, final int lastId, final int limit, final boolean backward) {
        // Pages episodes out of the local table after the same blocking fill. The resulting pager
        // is passed through the episode repository's MAP_EPISODE_PAGER.
        return Observable
                .create(new ObservableOnSubscribe<ApiPager<Episode>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ApiPager<Episode>> emitter) {
                        
                        try {
                            _updateChannelEpisodes(channelId).blockingLast(null);
                            
                            List<Episode> episodes;
                            // A positive lastId selects cursor paging after that id, in the
                            // direction given by backward. Otherwise the first limit rows are read
                            // and backward is ignored. Example: lastId 0 and limit 20 call
                            // getEpisodes(userId, channelId, 20).
                            if(lastId > 0) {
                                episodes = _database
                                        .getTable(ChannelEpisodes.class)
                                        .getEpisodesWithLastId(userId, channelId, lastId, limit, backward);
                                
                                emitter.onNext(new ApiPager<Episode>().setItems(episodes));
                            }
                            else {
                                episodes = _database
                                        .getTable(ChannelEpisodes.class)
                                        .getEpisodes(userId, channelId, limit);
                                
                                emitter.onNext(new ApiPager<Episode>().setItems(episodes));
                            }
                            
                            emitter.onComplete();
                        } 
                        catch(Throwable error) {
                            // This catch takes Throwable, so errors as well as exceptions are
                            // passed to onError.
                            emitter.onError(error);
                        }
                    }
                })
                .map(_episodeRepository.MAP_EPISODE_PAGER);
    }
    
    public Observable<List<ChannelEpisode>> getChannelEpisodesApi(int channelId) {
        // Requests the "channel_episodes" route with channel_id and export=episode_segments, then
        // unwraps the parsed pager into its item list. Unlike getChanges, it does not set the
        // background flag.
        return _api.request(new ApiClient.RequestBuilder<ApiPager<ChannelEpisode>>()
                .get()
                .route("channel_episodes")
                .urlParams(ObjectUtil.mapStrings(
                        "channel_id", channelId,
                        "export", "episode_segments"
                ))
                .parser(new ApiResponsePagerParser<ChannelEpisode>(ChannelEpisodeJsonParser.PARSER))
        ).map(new Function<ApiPager<ChannelEpisode>, List<ChannelEpisode>>() {
            @Override
            public List<ChannelEpisode> apply(ApiPager<ChannelEpisode> t) throws Exception {
                return t.getItems();
            }
        });
    }
    
    /**
     * Emits the boolean returned by the table's upsert. Note that the table takes the episode
     * first and channelId second.
     */
    public Observable<Boolean> upsertChannelEpisodeDatabase(final int channelId, final Episode episode, final boolean isBreaking, final int sort) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    emitter.onNext(_database.getTable(ChannelEpisodes.class).upsertChannelEpisode(episode, channelId, isBreaking, sort));
                    emitter.onComplete();
                }
                catch (Exception error) {
                    emitter.onError(error);
                }
            }
        });
    }
    
    @SuppressLint("CheckResult")
    private Observable<Void> _updateChannelEpisodes(final int channelId) {
        // Fills the local table only when it holds no rows for the channel. Example: a count of 3
        // completes at once, while a count of 0 fetches from the API. The whole method blocks the
        // subscribing thread, so it must not be subscribed on the main thread.
        return Observable
                .create(new ObservableOnSubscribe<Void>() {
                    @Override
                    public void subscribe(ObservableEmitter<Void> emitter) {
                        
                        // Fetch from the API only when nothing is stored yet for this channel
                        long count = _database.getTable(ChannelEpisodes.class).getCount(channelId);
                        if(count > 0) {
                            emitter.onComplete();
                            return;
                        }
                        
                        try {
                            // If the API completes without emitting a list, the empty default list
                            // makes the loop a no-op.
                            List<ChannelEpisode> fromApi = getChannelEpisodesApi(channelId)
                                    .blockingLast(new ArrayList<ChannelEpisode>());
                            // Each upsert is awaited in list order. A failure stops the loop and
                            // errors the fill, and rows already written stay in the table. The
                            // next call then sees count > 0 and does not fetch again.
                            for(ChannelEpisode item: fromApi) {
                                upsertChannelEpisodeDatabase(channelId, item.getEpisode(), item.isBreaking(), item.getSort()).blockingLast();
                            }
                            
                            emitter.onComplete();
                        } 
                        catch(Exception error) {
                            emitter.onError(error);
                        }
                    }
                });
    }

}
