/*
 * Persists jobs for the named queues and hands them back first in, first out by id. insert writes
 * a job and sets the generated id on it. _first reads the oldest matching row and rebuilds a
 * QueuedJob from it. delete removes a job by that id, so the job must have been inserted or read
 * back before it can be deleted.
 */
package com.telmezo.data.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.models.User;
import com.telmezo.data.queues.QueuedJob;
import com.telmezo.data.util.SerializationUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs waiting in the persistent queues, oldest first. User and token are stored Java-serialized
 * (base64), the payload as JSON text.
 */
public class QueuedJobs extends DatabaseTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueuedJobs.class);

    /**
     * The order matters: _first reads columns by position, e.g. payload at 6, user at 7 and token
     * at 8.
     */
    private static final String[] COLUMNS = { "id", "queue_name", "name", "key", "created_at", "delay", "payload", "user", "api_token" };

    public QueuedJobs(SQLiteDatabase db) {
        super(db, "queued_jobs");
    }

    @Override
    public void create() {
        _db.execSQL(
            "CREATE TABLE queued_jobs (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "queue_name TEXT NOT NULL, " +
            "name TEXT NOT NULL, " +
            "key TEXT, " +
            "created_at TEXT NOT NULL, " +
            "delay INTEGER NOT NULL DEFAULT 0, " +
            "payload TEXT, " +
            "user TEXT, " +
            "api_token TEXT" +
            ")"
        );
    }

    @Override
    public boolean upgrade(int fromVersion, int toVersion) {
        // Recreated when upgrading from before version 28, dropping any jobs still queued.
        return _recreateBefore(28, fromVersion);
    }

    public QueuedJob getNextJob(String queueName) {
        // Returns the oldest job of the queue, or null when the queue is empty.
        return _first("queue_name = ?", new String[] { queueName });
    }

    public QueuedJob getJob(String queueName, String name, String key) {
        // A null key needs IS NULL, because key = NULL matches no row in SQL.
        return key == null ?
            _first("queue_name = ? AND name = ? AND key IS NULL", new String[] { queueName, name }) :
            _first("queue_name = ? AND name = ? AND key = ?", new String[] { queueName, name, key });
    }

    /**
     * Stores the job and gives it its database id.
     */
    public boolean insert(QueuedJob job) {
        ContentValues values = new ContentValues();
        values.put("queue_name", job.getQueueName());
        values.put("name", job.getName());
        values.put("key", job.getKey());
        values.put("created_at", job.getCreatedAt());
        values.put("delay", job.getDelay());
        values.put("payload", job.getPayload() != null ? job.getPayload().toString() : null);
        values.put("user", SerializationUtil.serializeBase64(job.getUser()));
        values.put("api_token", SerializationUtil.serializeBase64(job.getApiToken()));

        long id = _db.insert("queued_jobs", null, values);
        // On failure the job's id is left as it was.
        if (id == -1) {
            return false;
        }
        job.setId(id);
        return true;
    }

    public boolean delete(QueuedJob job) {
        return _db.delete("queued_jobs", "id = ?", new String[] { job.getId() + "" }) > 0;
    }

    private QueuedJob _first(String where, String[] args) {
        // Ordered by id with limit 1, so the oldest match wins.
        Cursor cursor = _db.query("queued_jobs", COLUMNS, where, args, null, null, "id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONObject payload = null;
            if (!cursor.isNull(6)) {
                try {
                    payload = new JSONObject(cursor.getString(6));
                } catch (JSONException e) {
                    LOGGER.error("Invalid payload of queued job " + cursor.getLong(0) + ": " + e.getMessage());
                }
            }
            return new QueuedJob()
                .setId(cursor.getLong(0))
                .setQueueName(cursor.getString(1))
                .setName(cursor.getString(2))
                .setKey(cursor.getString(3))
                .setCreatedAt(cursor.getString(4))
                .setDelay(cursor.getLong(5))
                .setPaylod(payload)
                .setUser((User) SerializationUtil.deserializeBase64(cursor.getString(7)))
                .setApiToken((ApiToken) SerializationUtil.deserializeBase64(cursor.getString(8)));
        } finally {
            cursor.close();
        }
    }
}
