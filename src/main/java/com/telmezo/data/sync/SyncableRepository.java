package com.telmezo.data.sync;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.models.SyncResult;

import io.reactivex.Observable;

/**
 * Local store plus remote changes of one user's collection, as a sync engine drives them.
 */
public interface SyncableRepository<M> {

    Observable<M> getFromDatabase(int userId, int modelId);

    Observable<M> insertIntoDatabase(int userId, M model);

    Observable<M> updateIntoDatabase(int userId, M model);

    Observable<Boolean> deleteFromDatabase(int userId, int modelId);

    Observable<Void> truncate(int userId);

    Observable<SyncResult<M>> getChanges(int userId, long revision, ApiToken token);

    Observable<Long> getRevision(int userId);

    Observable<Void> saveRevision(int userId, long revision);
}
