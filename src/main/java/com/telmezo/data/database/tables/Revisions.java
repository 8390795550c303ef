/*
 * Stores one revision number per name and user_id pair in a SQLite table. getRevision reads it and
 * saveRevision overwrites it. create() makes that pair the primary key, so a pair never holds more
 * than one row.
 */
package com.telmezo.data.database.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;

/**
 * Last sync revision per sync name and user (or 0 for shared data).
 */
public class Revisions extends DatabaseTable {

    public Revisions(SQLiteDatabase db) {
        super(db, "revisions");
    }

    @Override
    public void create() {
        _db.execSQL(
            "CREATE TABLE revisions (" +
            "name TEXT NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "revision INTEGER NOT NULL, " +
            "PRIMARY KEY (name, user_id)" +
            ")"
        );
    }

    @Override
    public boolean upgrade(int fromVersion, int toVersion) {
        return _recreateBefore(28, fromVersion);
    }

    /**
     * 0 when nothing is stored.
     */
    public long getRevision(String name, int id) {
        // At most one row can match. MAX over zero rows yields NULL, which IFNULL turns into 0, so
        // an unsaved pair reads as 0 instead of failing.
        return DatabaseUtils.longForQuery(_db,
            "SELECT IFNULL(MAX(revision), 0) FROM revisions WHERE name = ? AND user_id = ?",
            new String[] { name, id + "" });
    }

    public void saveRevision(String name, int id, long revision) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("user_id", id);
        values.put("revision", revision);
        // CONFLICT_REPLACE drops any row with the same name and user_id before inserting, so the
        // last save wins.
        _db.insertWithOnConflict("revisions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
