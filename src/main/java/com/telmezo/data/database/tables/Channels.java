/*
 * Keeps one row per channel, with the Channel encoded as JSON by ChannelJsonParser and keyed by
 * its id. Inserts and updates are kept apart: insert never overwrites and update never creates.
 * Each returns the channel on success or null otherwise, letting callers tell which case happened.
 */
package com.telmezo.data.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmezo.data.models.Channel;
import com.telmezo.data.parsers.ChannelJsonParser;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;

/**
 * Channels, each kept as its JSON encoding.
 */
public class Channels extends DatabaseTable {

    public Channels(SQLiteDatabase db) {
        super(db, "channels");
    }

    @Override
    public void create() {
        _db.execSQL(
            "CREATE TABLE channels (" +
            "channel_id INTEGER NOT NULL PRIMARY KEY, " +
            "channel TEXT NOT NULL" +
            ")"
        );
    }

    @Override
    public boolean upgrade(int fromVersion, int toVersion) {
        // Recreated when upgrading from before version 28, losing the stored channels.
        return _recreateBefore(28, fromVersion);
    }

    public Channel getChannel(int channelId) {
        Cursor cursor = _db.rawQuery("SELECT channel FROM channels WHERE channel_id = ?", new String[] { channelId + "" });
        try {
            // Returns null when no row has this id.
            return cursor.moveToFirst() ? JsonUtil.safeJsonDecode(cursor.getString(0), ChannelJsonParser.DECODER) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Null when a channel with that id is already stored.
     */
    public Channel insert(Channel channel) throws JSONException {
        // CONFLICT_IGNORE makes the insert return -1 for an existing id, leaving the stored row
        // unchanged.
        return _db.insertWithOnConflict("channels", null, _values(channel), SQLiteDatabase.CONFLICT_IGNORE) != -1 ? channel : null;
    }

    /**
     * Null when no channel with that id is stored.
     */
    public Channel update(Channel channel) throws JSONException {
        return _db.update("channels", _values(channel), "channel_id = ?", new String[] { channel.getChannelId() + "" }) > 0 ? channel : null;
    }

    public boolean delete(int channelId) {
        // True only if a row was removed.
        return _db.delete("channels", "channel_id = ?", new String[] { channelId + "" }) > 0;
    }

    public void truncate() {
        // Deletes every channel but keeps the table.
        _db.delete("channels", null, null);
    }

    private ContentValues _values(Channel channel) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel.getChannelId());
        values.put("channel", ChannelJsonParser.ENCODER.encode(channel).toString());
        return values;
    }
}
