/*
 * Opens the app's SQLite database and hands out one object per table, built lazily on the first
 * database passed in and reused afterwards. A fresh database has every table created in
 * registration order. On a version bump each table decides its own upgrade, and those that report
 * being recreated are recorded so wasRecreated can tell callers their rows were lost during this
 * process. getTable and wasRecreated open the writable database first, so onCreate or onUpgrade
 * has already run before they answer.
 */
package com.telmezo.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmezo.data.database.tables.ChannelEpisodes;
import com.telmezo.data.database.tables.Channels;
import com.telmezo.data.database.tables.DatabaseTable;
import com.telmezo.data.database.tables.Episodes;
import com.telmezo.data.database.tables.EpisodesLikes;
import com.telmezo.data.database.tables.EpisodesPlays;
import com.telmezo.data.database.tables.QueuedJobs;
import com.telmezo.data.database.tables.Revisions;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app database. Every table is built once on the open database; tables recreated by an upgrade
 * are remembered so repositories can tell their data was lost.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class);

    public static final String NAME = "telmezo.db";
    public static final int VERSION = 28;

    /**
     * Filled lazily by _build. It is a LinkedHashMap so create and upgrade run in insertion order,
     * with Episodes before the ChannelEpisodes table that wraps it.
     */
    private Map<Class<?>, DatabaseTable> _tables;
    /**
     * Held only in memory and filled only by onUpgrade, so it reflects upgrades done in this
     * process alone.
     */
    private final Set<Class<?>> _recreated = new HashSet<Class<?>>();

    public DatabaseManager(Context context) {
        super(context, NAME, null, VERSION);
    }

    public synchronized <T extends DatabaseTable> T getTable(Class<T> type) {
        SQLiteDatabase db = getWritableDatabase();
        return type.cast(_build(db).get(type));
    }

    /**
     * True when an upgrade recreated the table during this run.
     */
    public synchronized boolean wasRecreated(Class<? extends DatabaseTable> type) {
        // Called for its side effect: opening may trigger onUpgrade, which fills _recreated before
        // it is read.
        getWritableDatabase();
        return _recreated.contains(type);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseTable table : _build(db).values()) {
            table.create();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGGER.info("Upgrading database from " + oldVersion + " to " + newVersion);
        for (Map.Entry<Class<?>, DatabaseTable> entry : _build(db).entrySet()) {
            if (entry.getValue().upgrade(oldVersion, newVersion)) {
                _recreated.add(entry.getKey());
            }
        }
    }

    private Map<Class<?>, DatabaseTable> _build(SQLiteDatabase db) {
        if (_tables == null) {
            // This single Episodes instance is also handed to ChannelEpisodes, so both use the
            // same table object.
            Episodes episodes = new Episodes(db, true, true, false, false);
            _tables = new LinkedHashMap<Class<?>, DatabaseTable>();
            _tables.put(Episodes.class, episodes);
            _tables.put(EpisodesPlays.class, new EpisodesPlays(db));
            _tables.put(EpisodesLikes.class, new EpisodesLikes(db));
            _tables.put(Channels.class, new Channels(db));
            _tables.put(ChannelEpisodes.class, new ChannelEpisodes(db, episodes));
            _tables.put(Revisions.class, new Revisions(db));
            _tables.put(QueuedJobs.class, new QueuedJobs(db));
        }
        return _tables;
    }
}
