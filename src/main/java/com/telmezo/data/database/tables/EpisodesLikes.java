/*
 * Records which user liked which episode and when, one row per (episode, user) pair, with insert,
 * delete and existence checks keyed on that pair.
 */
package com.telmezo.data.database.tables;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Per-user likes joined by Episodes (alias "el").
 */
public class EpisodesLikes extends DatabaseTable {

    public EpisodesLikes(SQLiteDatabase db) {
        super(db, "episodes_likes");
    }

    @Override
    public void create() {
        _db.execSQL(
            "CREATE TABLE episodes_likes (" +
            "episode_id INTEGER NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "liked_at TEXT NOT NULL, " +
            "PRIMARY KEY (episode_id, user_id)" +
            ")"
        );
    }

    @Override
    public boolean upgrade(int fromVersion, int toVersion) {
        // Dropped and recreated when upgrading from before version 28.
        return _recreateBefore(28, fromVersion);
    }

    /**
     * Adds or replaces the like.
     */
    public boolean insert(int userId, int episodeId, String likedAt) {
        ContentValues values = new ContentValues();
        values.put("episode_id", episodeId);
        values.put("user_id", userId);
        values.put("liked_at", likedAt);
        // REPLACE on the key means liking again overwrites liked_at; a second like with a later
        // time keeps only the later one.
        return _db.insertWithOnConflict("episodes_likes", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean delete(int userId, int episodeId) {
        // False when the user had not liked the episode.
        return _db.delete("episodes_likes", "episode_id = ? AND user_id = ?", new String[] { episodeId + "", userId + "" }) > 0;
    }

    public boolean exists(int userId, int episodeId) {
        // Counts matching rows; the primary key allows at most one.
        return DatabaseUtils.queryNumEntries(_db, "episodes_likes", "episode_id = ? AND user_id = ?", new String[] { episodeId + "", userId + "" }) > 0;
    }
}
