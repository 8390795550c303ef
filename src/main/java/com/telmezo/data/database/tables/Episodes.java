/*
 * Stores episodes in a SQLite table as JSON text beside their episode_id, show_id and image_url
 * columns, and reads them back joined with per-user like, bookmark, play and autodownload tables.
 * The four join flags fixed in the constructor decide both which joins each read adds and which
 * extra columns getExportedColumns selects, so the two stay in step. Each read builds its join
 * clauses alongside a list of user-id arguments in the same order, then appends its own WHERE and
 * LIMIT arguments after them. Writes encode the episode to JSON before binding, and upsert tries
 * insert first and falls back to update.
 */
package com.telmezo.data.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telmezo.data.database.parsers.EpisodeCursorParser;
import com.telmezo.data.models.Episode;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.util.ArrayUtil;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.SqlUtil;
import com.telmezo.data.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Episodes extends DatabaseTable {

	private static final Logger LOGGER = LoggerFactory.getLogger(Episodes.class);

	/**
	 * Each flag is fixed for the life of the instance; when true, every read joins the matching
	 * per-user table and selects its timestamp column, and the date query that filters on that
	 * table becomes usable.
	 */
	private final boolean joinLikes;
	private final boolean joinBookmarks;
	private final boolean joinPlays;
	private final boolean joinAutodownloads;

	/**
	 * The parameter order (plays, likes, bookmarks, autodownloads) differs from the field order,
	 * so callers must pass the flags in this order.
	 */
	public Episodes(SQLiteDatabase db, boolean joinPlays, boolean joinLikes, boolean joinBookmarks, boolean joinAutodownloads) {
		super(db, "episodes");

		this.joinPlays = joinPlays;
		this.joinLikes = joinLikes;
		this.joinBookmarks = joinBookmarks;
		this.joinAutodownloads = joinAutodownloads;
	}

	/**
	 * @see DatabaseTable#create()
	 */
	@Override
	public void create() {
		// The episode column holds the JSON from EpisodeJsonParser, image_url is the only nullable
		// column, and episode_id is the key that insert relies on to detect duplicates.
		_db.execSQL(

			"CREATE TABLE episodes (" +
			"episode_id INTEGER NOT NULL, " +
			"show_id INTEGER NOT NULL, " +
			"image_url TEXT, " +
			"episode TEXT NOT NULL, " +
			"PRIMARY KEY (episode_id)" +
			")"
		);
	}

	/**
	 * @see DatabaseTable#upgrade(int, int)
	 */
	@Override
	public boolean upgrade(int fromVersion, int toVersion) {
		// Any database older than version 28 loses its stored episodes, because the table is
		// dropped and rebuilt rather than migrated; true reports that the table changed, and later
		// versions return false untouched.
		if (fromVersion < 28) {
			_db.execSQL("DROP TABLE IF EXISTS episodes");
			create();
			return true;
		}

		return false;
	}

	/**
	 * Get the episode from database.
	 */
	public Episode getEpisode(int userId, int episodeId) {
		Cursor cursor = null;

		try {
			// Build joins
			List<String> joins = new ArrayList<String>();
			// Each join added below carries one user_id placeholder, so each join pushes exactly
			// one argument here; placeholders bind by position, so with likes and plays on the
			// arguments become [userId, userId, episodeId].
			List<String> joinArgs = new ArrayList<String>();

			if (joinLikes) {
				joins.add(generateTableJoin("LEFT", "episodes_likes", "el", true));
				joinArgs.add(userId + "");
			}

			if (joinBookmarks) {
				joins.add(generateTableJoin("LEFT", "episodes_bookmarks", "eb", true));
				joinArgs.add(userId + "");
			}

			if (joinPlays) {
				joins.add(generateTableJoin("LEFT", "episodes_plays", "ep", true));
				joinArgs.add(userId + "");
			}

			if (joinAutodownloads) {
				joins.add(generateTableJoin("LEFT", "episodes_autodownloads", "ead", true));
				joinArgs.add(userId + "");
			}

			// Query the DB
			cursor = _db.rawQuery(

				"SELECT " + getExportedColumns() + " " +
				"FROM episodes e " + StringUtil.implode(joins, " ") + " " +
				"WHERE e.episode_id = ?",
				ArrayUtil.merge(
					joinArgs.toArray(new String[joinArgs.size()]),
					new String[] { episodeId + "" }
				)
			);

			// Parse results
			if (cursor.getCount() == 0) {
				// No matching row gives null, and so does any failure caught below, so callers
				// cannot tell a missing episode from an error.
				return null;
			}

			cursor.moveToFirst();

			return EpisodeCursorParser.PARSER.parse(cursor);

		} catch (Exception e) {
			LOGGER.error("Error while fetching episode: " + episodeId + " for user: " + userId + ", message: " + e.getMessage());
			return null;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Get episodes from database.
	 */
	public List<Episode> getEpisodes(int userId, int[] episodeIds) {
		List<Episode> result = new ArrayList<Episode>();

		// No episode ids to fetch
		if (episodeIds.length == 0) {
			// An empty id array returns the empty list without touching the database.
			return result;
		}

		Cursor cursor = null;

		try {
			// Build joins
			List<String> joins = new ArrayList<String>();
			// The IN condition sits after the joins in the SQL text, so the values from
			// generateSqlInParameters are merged after the user-id arguments to line up with their
			// placeholders.
			List<String> joinArgs = new ArrayList<String>();

			if (joinLikes) {
				joins.add(generateTableJoin("LEFT", "episodes_likes", "el", true));
				joinArgs.add(userId + "");
			}

			if (joinBookmarks) {
				joins.add(generateTableJoin("LEFT", "episodes_bookmarks", "eb", true));
				joinArgs.add(userId + "");
			}

			if (joinPlays) {
				joins.add(generateTableJoin("LEFT", "episodes_plays", "ep", true));
				joinArgs.add(userId + "");
			}

			if (joinAutodownloads) {
				joins.add(generateTableJoin("LEFT", "episodes_autodownloads", "ead", true));
				joinArgs.add(userId + "");
			}

			// Query the DB
			cursor = _db.rawQuery(

				"SELECT " + getExportedColumns() + " " +
				"FROM episodes e " + StringUtil.implode(joins, " ") + " " +
					SqlUtil.generateSqlInCondition("e.episode_id", "WHERE", episodeIds) +
				"ORDER BY e.episode_id",
				ArrayUtil.merge(
					joinArgs.toArray(new String[joinArgs.size()]),
					SqlUtil.generateSqlInParameters(episodeIds)
				)
			);

			// Parse results
			while (cursor.moveToNext()) {
				try {
					// A row that fails to parse is logged and skipped, so the result can be
					// shorter than episodeIds; ids with no stored row are also absent, and the
					// order follows episode_id, not the input array.
					result.add(EpisodeCursorParser.PARSER.parse(cursor));

				} catch (Exception e) {
					LOGGER.error("Error while fetching episodes, message: " + e.getMessage());
				}
			}

			// Unlike getEpisode, there is no outer catch here, so a failing query reaches the
			// caller instead of turning into an empty list.
			return result;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Insert the episode.
	 */
	public boolean insert(Episode episode) throws IOException {
		SQLiteStatement statement = null;

		try {
			// This is a software column check
			if (episode.getShowId() == 0) {
				LOGGER.warn("Invalid show_id for episode: " + episode);
				return false;
			}

			// Encode the episode
			JSONObject data = EpisodeJsonParser.ENCODER.encode(episode);
			// A null encoding counts as failure and nothing is written.
			if (data == null) {
				LOGGER.warn("Unable to encode episode " + episode + ": output is null");
				return false;
			}

			// OR IGNORE leaves an existing row with the same episode_id unchanged; Android's
			// executeInsert then returns -1, which is what lets upsert fall through to update.
			statement = _db.compileStatement(
				"INSERT OR IGNORE INTO episodes (episode_id, show_id, image_url, episode) " +
				"VALUES (?, ?, ?, ?)"
			);

			statement.clearBindings();
			statement.bindLong(1, episode.getEpisodeId());
			statement.bindLong(2, episode.getShowId());
			// bindString does not accept null, so a missing URL is stored as SQL NULL instead.
			if (episode.getImageOriginalUrl() != null) {
				statement.bindString(3, episode.getImageOriginalUrl());
			} else {
				statement.bindNull(3);
			}
			statement.bindString(4, data.toString());

			long result = statement.executeInsert();

			return result > 0;
		} catch (JSONException e) {
			// Only JSON errors are turned into false here; other exceptions, including the
			// declared IOException, pass to the caller.
			LOGGER.error("Unable to encode episode " + episode.getEpisodeId() + ", message: " + e.getMessage());
			return false;

		} finally {
			// statement is still null on the early returns above, so only a compiled statement is
			// closed.
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Insert the episode, or update it when it is already stored.
	 */
	public boolean upsert(Episode episode) throws IOException {
		// update runs only when insert returns false, which covers the ignored duplicate but also
		// a zero show_id or failed encoding; in those cases update repeats the same checks and
		// also returns false.
		return insert(episode) || update(episode);
	}

	/**
	 * Update the episode.
	 */
	public boolean update(Episode episode) throws IOException {
		SQLiteStatement statement = null;

		try {
			// This is a software column check
			if (episode.getShowId() == 0) {
				LOGGER.warn("Invalid show_id for episode: " + episode);
				return false;
			}

			// Encode the episode
			JSONObject data = EpisodeJsonParser.ENCODER.encode(episode);
			if (data == null) {
				LOGGER.warn("Unable to encode episode " + episode + ": output is null");
				return false;
			}

			statement = _db.compileStatement(
				"UPDATE episodes " +
				"SET show_id = ?, image_url = ?, episode = ? " +
				"WHERE episode_id = ?"
			);

			statement.clearBindings();
			statement.bindLong(1, episode.getShowId());
			if (episode.getImageOriginalUrl() != null) {
				statement.bindString(2, episode.getImageOriginalUrl());
			} else {
				statement.bindNull(2);
			}
			statement.bindString(3, data.toString());
			// episode_id is bound last because its placeholder sits in the WHERE clause after the
			// three SET placeholders.
			statement.bindLong(4, episode.getEpisodeId());

			int affectedRows = statement.executeUpdateDelete();

			// False when no row has this episode_id, so update never creates a row.
			return affectedRows > 0;
		} catch (JSONException e) {
			LOGGER.error("Unable to encode episode " + episode.getEpisodeId() + ", message: " + e.getMessage());
			return false;

		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Return the list of liked episodes updated before (or after) a certain date.
	 *
	 * @param date 			ISO format date string (the current date will be used if null)
	 * @param after 		True if we want episodes liked after the input date, false if before
	 */
	public List<Episode> getLikedEpisodesByDate(int userId, String date, int limit, boolean after) {
		// The query filters and sorts on liked_at, which exists only when the likes table is
		// joined, so this fails before any database work.
		if (!joinLikes) {
			throw new IllegalStateException("likes are not supported by this instance of Episodes table");
		}

		List<Episode> episodes = new ArrayList<Episode>();
		Cursor cursor = null;

		// Default to the current date
		if (date == null) {
			// With a null date and after false, the result is the most recent likes up to now.
			date = FormatUtil.formatISODateTimeUTC(new Date());
		}

		try {
			// Build joins
			List<String> joins = new ArrayList<String>();
			List<String> joinArgs = new ArrayList<String>();

			// Likes are joined INNER here so only episodes this user liked are returned; the other
			// tables stay LEFT so their columns are null when absent.
			if (joinLikes) {
				joins.add(generateTableJoin("INNER", "episodes_likes", "el", true));
				joinArgs.add(userId + "");
			}

			if (joinBookmarks) {
				joins.add(generateTableJoin("LEFT", "episodes_bookmarks", "eb", true));
				joinArgs.add(userId + "");
			}

			if (joinPlays) {
				joins.add(generateTableJoin("LEFT", "episodes_plays", "ep", true));
				joinArgs.add(userId + "");
			}

			if (joinAutodownloads) {
				joins.add(generateTableJoin("LEFT", "episodes_autodownloads", "ead", true));
				joinArgs.add(userId + "");
			}

			// Query the DB
			cursor = _db.rawQuery(
				"SELECT " + getExportedColumns() + " FROM "
					+ "episodes e "
					+ StringUtil.implode(joins, " ")
					+ " " + (after ? "WHERE liked_at > ? ORDER BY liked_at ASC, e.episode_id DESC " : "WHERE liked_at < ? ORDER BY liked_at DESC, e.episode_id ASC ")
					+ "LIMIT ?",
				ArrayUtil.merge(
					joinArgs.toArray(new String[joinArgs.size()]),
					new String[] {
						date,
						"" + limit
					}
				)
			);

			// Parse results
			while (cursor.moveToNext()) {
				// A row that fails to parse is logged and skipped, so fewer than limit episodes
				// can come back even when more rows match.
				try {
					episodes.add(EpisodeCursorParser.PARSER.parse(cursor));

				} catch (Exception e) {
					LOGGER.error("Error while fetching episodes, message: " + e.getMessage());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// With after true the list runs forward from the first like later than date, oldest first;
		// with after false it runs backward from date, newest first; ties on liked_at are broken
		// by episode_id in the opposite direction in each mode.
		return episodes;
	}

	/**
	 * Return the list of bookmarked episodes updated before (or after) a certain date.
	 *
	 * @param date 			ISO format date string (the current date will be used if null)
	 * @param after 		True if we want episodes bookmarked after the input date, false if before
	 */
	public List<Episode> getBookmarkedEpisodesByDate(int userId, String date, int limit, boolean after) {
		// Mirrors getLikedEpisodesByDate, with bookmarked_at in place of liked_at, so it needs the
		// bookmarks join.
		if (!joinBookmarks) {
			throw new IllegalStateException("bookmarks are not supported by this instance of Episodes table");
		}

		List<Episode> episodes = new ArrayList<Episode>();
		Cursor cursor = null;

		// Default to the current date
		if (date == null) {
			date = FormatUtil.formatISODateTimeUTC(new Date());
		}

		try {
			// Build joins
			List<String> joins = new ArrayList<String>();
			List<String> joinArgs = new ArrayList<String>();

			if (joinLikes) {
				joins.add(generateTableJoin("LEFT", "episodes_likes", "el", true));
				joinArgs.add(userId + "");
			}

			if (joinBookmarks) {
				// INNER keeps only episodes this user bookmarked, while likes, plays and
				// autodownloads stay optional.
				joins.add(generateTableJoin("INNER", "episodes_bookmarks", "eb", true));
				joinArgs.add(userId + "");
			}

			if (joinPlays) {
				joins.add(generateTableJoin("LEFT", "episodes_plays", "ep", true));
				joinArgs.add(userId + "");
			}

			if (joinAutodownloads) {
				joins.add(generateTableJoin("LEFT", "episodes_autodownloads", "ead", true));
				joinArgs.add(userId + "");
			}

			// Query the DB
			cursor = _db.rawQuery(
				"SELECT " + getExportedColumns() + " FROM "
					+ "episodes e "
					+ StringUtil.implode(joins, " ")
					+ " " + (after ? "WHERE bookmarked_at > ? ORDER BY bookmarked_at ASC, e.episode_id DESC " : "WHERE bookmarked_at < ? ORDER BY bookmarked_at DESC, e.episode_id ASC ")
					+ "LIMIT ?",
				ArrayUtil.merge(
					joinArgs.toArray(new String[joinArgs.size()]),
					new String[] {
						date,
						"" + limit
					}
				)
			);

			// Parse results
			while (cursor.moveToNext()) {
				try {
					episodes.add(EpisodeCursorParser.PARSER.parse(cursor));

				} catch (Exception e) {
					LOGGER.error("Error while fetching episodes, message: " + e.getMessage());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return episodes;
	}

	/**
	 * Return the list of played episodes updated before (or after) a certain date.
	 *
	 * @param date 			ISO format date string (the current date will be used if null)
	 * @param after 		True if we want episodes played after the input date, false if before
	 */
	public List<Episode> getPlayedEpisodesByDate(int userId, String date, int limit, boolean after) {
		// Mirrors getLikedEpisodesByDate, with played_at in place of liked_at, so it needs the
		// plays join.
		if (!joinPlays) {
			throw new IllegalStateException("plays are not supported by this instance of Episodes table");
		}

		List<Episode> episodes = new ArrayList<Episode>();
		Cursor cursor = null;

		// Default to the current date
		if (date == null) {
			date = FormatUtil.formatISODateTimeUTC(new Date());
		}

		try {
			// Build joins
			List<String> joins = new ArrayList<String>();
			List<String> joinArgs = new ArrayList<String>();

			if (joinLikes) {
				joins.add(generateTableJoin("LEFT", "episodes_likes", "el", true));
				joinArgs.add(userId + "");
			}

			if (joinBookmarks) {
				joins.add(generateTableJoin("LEFT", "episodes_bookmarks", "eb", true));
				joinArgs.add(userId + "");
			}

			if (joinPlays) {
				// INNER keeps only episodes this user played; the other joins stay LEFT.
				joins.add(generateTableJoin("INNER", "episodes_plays", "ep", true));
				joinArgs.add(userId + "");
			}

			if (joinAutodownloads) {
				joins.add(generateTableJoin("LEFT", "episodes_autodownloads", "ead", true));
				joinArgs.add(userId + "");
			}

			// Query the DB
			cursor = _db.rawQuery(
				"SELECT " + getExportedColumns() + " FROM "
					+ "episodes e "
					+ StringUtil.implode(joins, " ")
					+ " " + (after ? "WHERE played_at > ? ORDER BY played_at ASC, e.episode_id DESC " : "WHERE played_at < ? ORDER BY played_at DESC, e.episode_id ASC ")
					+ "LIMIT ?",
				ArrayUtil.merge(
					joinArgs.toArray(new String[joinArgs.size()]),
					new String[] {
						date,
						"" + limit
					}
				)
			);

			// Parse results
			while (cursor.moveToNext()) {
				try {
					episodes.add(EpisodeCursorParser.PARSER.parse(cursor));

				} catch (Exception e) {
					LOGGER.error("Error while fetching episodes, message: " + e.getMessage());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return episodes;
	}

	/**
	 * Get the list of columns to export.
	 */
	private String getExportedColumns() {
		// The column list follows the same flags as the joins, so a selected alias never refers to
		// a table that was not joined; last_position is exposed under the name
		// played_last_position.
		return "e.*"
			+ (joinLikes ? ", el.liked_at" : "")
			+ (joinBookmarks ? ", eb.bookmarked_at" : "")
			+ (joinPlays ? ", ep.played_at, ep.last_position AS played_last_position" : "")
			+ (joinAutodownloads ? ", ead.autodownloaded_at" : "");
	}

	/**
	 * Generate the join condition from the episodes table to a foreign table.
	 */
	private String generateTableJoin(String joinType, String tableName, String tableAlias, boolean onUserIdColumn) {
		// With onUserIdColumn true the user filter is appended to the join condition, so a LEFT
		// join still keeps episodes the user has no row for, with null columns; for example
		// ("LEFT", "episodes_likes", "el", true) ends in " AND el.user_id = ?", which is why each
		// call pairs with one argument.
		return SqlUtil.generateSqlJoinCondition(joinType, tableName, tableAlias, "episode_id", "e") + (onUserIdColumn ? " AND " + tableAlias + ".user_id = ?" : "");
	}
}
