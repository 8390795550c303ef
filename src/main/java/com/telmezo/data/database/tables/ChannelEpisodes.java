/*
 * Stores which episodes belong to each channel and where, and pages through them. Rows hold only
 * ids, a breaking flag and a sort value; episode bodies are written and read through the shared
 * Episodes table. _page fetches ids in channel order, loads those episodes in one call and
 * reorders them to match. Paging by last id treats (sort, episode_id) as a composite key, so equal
 * sort values still give a strict order.
 */
package com.telmezo.data.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telmezo.data.models.ChannelEpisode;
import com.telmezo.data.models.Episode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Episodes of each channel in channel order (sort, then episode id). Episode bodies and per-user
 * state come from the Episodes table.
 */
public class ChannelEpisodes extends DatabaseTable {

    /**
     * episode_id breaks ties between equal sort values, making the order total.
     */
    private static final String ORDER = "sort, episode_id";
    private static final String ORDER_BACKWARD = "sort DESC, episode_id DESC";

    private final Episodes _episodes;

    public ChannelEpisodes(SQLiteDatabase db, Episodes episodes) {
        super(db, "channel_episodes");
        _episodes = episodes;
    }

    @Override
    public void create() {
        _db.execSQL(
            "CREATE TABLE channel_episodes (" +
            "channel_id INTEGER NOT NULL, " +
            "episode_id INTEGER NOT NULL, " +
            "is_breaking INTEGER NOT NULL DEFAULT 0, " +
            "sort INTEGER NOT NULL DEFAULT 0, " +
            "PRIMARY KEY (channel_id, episode_id)" +
            ")"
        );
    }

    @Override
    public boolean upgrade(int fromVersion, int toVersion) {
        // Upgrading from before version 28 drops and recreates the table, losing its rows.
        return _recreateBefore(28, fromVersion);
    }

    public long getCount(int channelId) {
        return DatabaseUtils.queryNumEntries(_db, "channel_episodes", "channel_id = ?", new String[] { channelId + "" });
    }

    public ChannelEpisode getFirstChannelEpisode(int userId, int channelId) {
        Cursor cursor = _db.query("channel_episodes", new String[] { "episode_id", "is_breaking", "sort" },
            "channel_id = ?", new String[] { channelId + "" }, null, null, ORDER, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Returns null when the episode is missing from Episodes, just as for an empty
            // channel.
            Episode episode = _episodes.getEpisode(userId, cursor.getInt(0));
            return episode == null ? null : new ChannelEpisode(episode, cursor.getInt(1) != 0, cursor.getInt(2));
        } finally {
            cursor.close();
        }
    }

    public List<Episode> getEpisodes(int userId, int channelId, int limit) {
        return _page(userId, "channel_id = ?", new String[] { channelId + "" }, ORDER, limit, false);
    }

    /**
     * The episodes after (or, backward, before) lastId, in channel order either way.
     */
    public List<Episode> getEpisodesWithLastId(int userId, int channelId, int lastId, int limit, boolean backward) {
        // Looks up the sort value of lastId. An unknown lastId gives an empty page rather than
        // paging from the start.
        Cursor cursor = _db.query("channel_episodes", new String[] { "sort" }, "channel_id = ? AND episode_id = ?",
            new String[] { channelId + "", lastId + "" }, null, null, null);
        String sort;
        try {
            if (!cursor.moveToFirst()) {
                return new ArrayList<Episode>();
            }
            sort = cursor.getInt(0) + "";
        } finally {
            cursor.close();
        }
        // Example: forward from lastId 7 with sort 3 selects rows with sort > 3, or sort 3 and id
        // > 7, in ascending order. Backward uses < with descending order, so limit keeps the rows
        // nearest to lastId, and _page then reverses them back into channel order.
        String op = backward ? "<" : ">";
        return _page(userId,
            "channel_id = ? AND (sort " + op + " ? OR (sort = ? AND episode_id " + op + " ?))",
            new String[] { channelId + "", sort, sort, lastId + "" },
            backward ? ORDER_BACKWARD : ORDER, limit, backward);
    }

    /**
     * Stores the episode (inserting or updating it) and its place in the channel.
     */
    public boolean upsertChannelEpisode(Episode episode, int channelId, boolean isBreaking, int sort) throws IOException {
        // If the episode cannot be stored, no channel row is written.
        if (!_episodes.upsert(episode)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("episode_id", episode.getEpisodeId());
        values.put("is_breaking", isBreaking ? 1 : 0);
        values.put("sort", sort);
        // REPLACE on the (channel_id, episode_id) key moves an episode already in the channel to
        // its new sort and breaking flag.
        return _db.insertWithOnConflict("channel_episodes", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private List<Episode> _page(int userId, String where, String[] args, String order, int limit, boolean reverse) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = _db.query("channel_episodes", new String[] { "episode_id" }, where, args, null, null, order, limit + "");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        // Backward pages were read in descending order; reversing restores ascending channel
        // order.
        if (reverse) {
            Collections.reverse(ids);
        }

        int[] idArray = new int[ids.size()];
        for (int i = 0; i < idArray.length; i++) {
            idArray[i] = ids.get(i);
        }
        // Episodes come back ordered by id: put them back in channel order
        Map<Integer, Episode> byId = new HashMap<Integer, Episode>();
        for (Episode episode : _episodes.getEpisodes(userId, idArray)) {
            byId.put(episode.getEpisodeId(), episode);
        }
        // Ids that Episodes did not return are skipped, so a page can hold fewer than limit
        // episodes.
        List<Episode> result = new ArrayList<Episode>();
        for (Integer id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }
}
