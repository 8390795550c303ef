/*
 * Holds each user's play of each episode: when it was played, the last playback position and
 * whether the server has it. Local changes from update, updateLastPosition and migrateOwnership
 * set synced to 0. updateFromRemote touches only synced rows, so pending local edits survive.
 * markSynced sets 1 only while the row still holds the pushed values, and getUnsyncedIds lists
 * what still needs pushing.
 */
package com.telmezo.data.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmezo.data.util.SqlUtil;

/**
 * Per-user plays joined by Episodes (alias "ep"): when the episode was played and where playback
 * stopped. "synced" is 0 while a local change is not yet on the server.
 */
public class EpisodesPlays extends DatabaseTable {

    /**
     * Bound through _args, whose order (episode id, then user id) matches these placeholders.
     */
    private static final String WHERE = "episode_id = ? AND user_id = ?";

    public EpisodesPlays(SQLiteDatabase db) {
        super(db, "episodes_plays");
    }

    @Override
    public void create() {
        _db.execSQL(
            "CREATE TABLE episodes_plays (" +
            "episode_id INTEGER NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "played_at TEXT NOT NULL, " +
            "last_position INTEGER NOT NULL DEFAULT 0, " +
            "synced INTEGER NOT NULL DEFAULT 0, " +
            "PRIMARY KEY (episode_id, user_id)" +
            ")"
        );
    }

    @Override
    public boolean upgrade(int fromVersion, int toVersion) {
        return _recreateBefore(28, fromVersion);
    }

    /**
     * False when the play is already stored.
     */
    public boolean insert(int userId, int episodeId, String playedAt, long lastPosition, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("episode_id", episodeId);
        values.put("user_id", userId);
        values.put("played_at", playedAt);
        values.put("last_position", lastPosition);
        values.put("synced", synced ? 1 : 0);
        // IGNORE keeps an existing play untouched: a second insert for the same episode and user
        // returns false without changing the first row's played_at.
        return _db.insertWithOnConflict("episodes_plays", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * A local replay: new play date, to be pushed.
     */
    public boolean update(int userId, int episodeId, String playedAt) {
        ContentValues values = new ContentValues();
        values.put("played_at", playedAt);
        values.put("synced", 0);
        return _db.update("episodes_plays", values, WHERE, _args(episodeId, userId)) > 0;
    }

    public boolean updateLastPosition(int userId, int episodeId, long position) {
        ContentValues values = new ContentValues();
        values.put("last_position", position);
        // Any position change marks the row to be pushed again.
        values.put("synced", 0);
        return _db.update("episodes_plays", values, WHERE, _args(episodeId, userId)) > 0;
    }

    /**
     * A server change; a local change not pushed yet wins over it.
     */
    public boolean updateFromRemote(int userId, int episodeId, String playedAt, long lastPosition) {
        ContentValues values = new ContentValues();
        values.put("played_at", playedAt);
        values.put("last_position", lastPosition);
        // An unsynced row whose position changed locally matches 0 rows here, so the call returns
        // false and the local position is kept.
        return _db.update("episodes_plays", values, WHERE + " AND synced = 1", _args(episodeId, userId)) > 0;
    }

    /**
     * Marks the play pushed, unless it changed since those values were read.
     */
    public void markSynced(int userId, int episodeId, String playedAt, long lastPosition) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        // If played_at or last_position changed during the push, no row matches and the row stays
        // unsynced, so the newer values are pushed on the next sync.
        _db.update("episodes_plays", values, WHERE + " AND played_at = ? AND last_position = ?",
            new String[] { episodeId + "", userId + "", playedAt, lastPosition + "" });
    }

    public int[] getUnsyncedIds(int userId) {
        return _ids("SELECT episode_id FROM episodes_plays WHERE user_id = ? AND synced = 0", userId);
    }

    public boolean delete(int userId, int episodeId) {
        return _db.delete("episodes_plays", WHERE, _args(episodeId, userId)) > 0;
    }

    public void truncate(int userId) {
        _db.delete("episodes_plays", "user_id = ?", new String[] { userId + "" });
    }

    /**
     * Moves the plays of one user to another (kept unsynced) and returns the moved episode ids. Plays
     * the target user already has stay as they are.
     */
    public int[] migrateOwnership(int fromUserId, int toUserId) {
        _db.beginTransaction();
        try {
            // Ids are read before the move and exclude episodes the target user already has, so
            // only plays that actually move are returned.
            int[] ids = _ids("SELECT episode_id FROM episodes_plays WHERE user_id = ? " +
                "AND episode_id NOT IN (SELECT episode_id FROM episodes_plays WHERE user_id = ?)", fromUserId, toUserId);
            ContentValues values = new ContentValues();
            values.put("user_id", toUserId);
            values.put("synced", 0);
            // IGNORE skips rows that would collide with the target user's key and leaves them with
            // the old user; truncate then deletes those leftovers.
            _db.updateWithOnConflict("episodes_plays", values, "user_id = ?", new String[] { fromUserId + "" }, SQLiteDatabase.CONFLICT_IGNORE);
            truncate(fromUserId);
            // Without this call, endTransaction rolls back the move and the delete together.
            _db.setTransactionSuccessful();
            return ids;
        } finally {
            _db.endTransaction();
        }
    }

    private int[] _ids(String sql, int... args) {
        Cursor cursor = _db.rawQuery(sql, SqlUtil.generateSqlInParameters(args));
        try {
            // Sized from getCount before iterating, so the array holds exactly one id per row.
            int[] ids = new int[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getInt(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }

    private static String[] _args(int episodeId, int userId) {
        return new String[] { episodeId + "", userId + "" };
    }
}
