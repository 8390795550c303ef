/*
 * Turns the current cursor row into an Episode. The episode JSON column is required. Each per-user
 * column is copied onto the episode only when the query selected it, so the same parser serves
 * plain queries and queries with joined columns.
 */
package com.telmezo.data.database.parsers;

import android.database.Cursor;

import com.telmezo.data.models.Episode;
import com.telmezo.data.parsers.EpisodeJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an Episodes row: the "episode" JSON plus the per-user columns the query joined (a column
 * absent from the query is left alone).
 */
public final class EpisodeCursorParser {

    public static final EpisodeCursorParser PARSER = new EpisodeCursorParser();

    private EpisodeCursorParser() {
    }

    public Episode parse(Cursor cursor) throws JSONException {
        // getColumnIndexOrThrow throws when the cursor lacks the episode column. Invalid JSON
        // surfaces as JSONException to the caller.
        Episode episode = EpisodeJsonParser.DECODER.decode(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("episode"))));

        int index;
        // getColumnIndex gives -1 for a column the query did not select, leaving that field of the
        // episode untouched.
        if ((index = cursor.getColumnIndex("liked_at")) != -1) {
            episode.setLikedAt(cursor.getString(index));
        }
        if ((index = cursor.getColumnIndex("bookmarked_at")) != -1) {
            episode.setBookmarkedAt(cursor.getString(index));
        }
        if ((index = cursor.getColumnIndex("played_at")) != -1) {
            episode.setPlayedAt(cursor.getString(index));
        }
        if ((index = cursor.getColumnIndex("played_last_position")) != -1) {
            episode.setPlayedLastPosition(cursor.getLong(index));
        }
        if ((index = cursor.getColumnIndex("autodownloaded_at")) != -1) {
            episode.setAutoDownloadedAt(cursor.getString(index));
        }
        return episode;
    }
}
