package com.telmezo.data.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table of the app database: created on a fresh install, upgraded when the schema version grows.
 */
public abstract class DatabaseTable {

    protected final SQLiteDatabase _db;
    protected final String _tableName;

    public DatabaseTable(SQLiteDatabase db, String tableName) {
        _db = db;
        _tableName = tableName;
    }

    public abstract void create();

    /**
     * Returns true when the table was recreated (its rows are lost).
     */
    public abstract boolean upgrade(int fromVersion, int toVersion);

    /**
     * Drops and recreates the table when upgrading from a version older than the one it appeared in.
     */
    protected boolean _recreateBefore(int version, int fromVersion) {
        if (fromVersion >= version) {
            return false;
        }
        _db.execSQL("DROP TABLE IF EXISTS " + _tableName);
        create();
        return true;
    }
}
