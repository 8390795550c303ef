package com.telmezo.data.repositories;

import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.Episodes;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.UserCollection;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The user's collections of episodes (liked, played), paged by date from the local database.
 */
public class UserCollectionsRepository {

    private final DatabaseManager _database;

    public UserCollectionsRepository(DatabaseManager database) {
        _database = database;
    }

    /**
     * Episodes of the collection liked or played before (after, if so) date, newest first (oldest
     * first when after); date null means now.
     */
    public Observable<List<Episode>> getEpisodes(final UserCollection collection, final String date, final int limit, final boolean after) {
        return Observable.fromCallable(new Callable<List<Episode>>() {
            @Override
            public List<Episode> call() {
                Episodes episodes = _database.getTable(Episodes.class);
                return collection.getType() == UserCollection.Type.LIKED_EPISODES ?
                    episodes.getLikedEpisodesByDate(collection.getUserId(), date, limit, after) :
                    episodes.getPlayedEpisodesByDate(collection.getUserId(), date, limit, after);
            }
        });
    }
}
