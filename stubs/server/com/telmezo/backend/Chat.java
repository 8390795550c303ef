/* Backend stand-in: the episodes' chat messages and the users the show's author blocked; what
 * changes goes out through the realtime endpoint. */
package com.telmezo.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chat {
    private final Store _store;
    /** Episode id -> its messages, newest first. */
    private final Map<Integer, List<JSONObject>> _messages = new HashMap<>();
    private final Set<Integer> _blocked = new LinkedHashSet<>();
    private int _lastMessageId;

    Chat(Store store) {
        _store = store;
    }

    synchronized List<JSONObject> messages(int episodeId) throws JSONException {
        _store.duration(episodeId);
        List<JSONObject> messages = _messages.get(episodeId);
        return messages == null ? new ArrayList<JSONObject>() : new ArrayList<>(messages);
    }

    synchronized JSONObject post(int userId, int episodeId, String text) throws JSONException {
        _store.duration(episodeId);
        JSONObject author = _store.me(userId);
        if (_blocked.contains(userId)) {
            throw BackendStub.error(403, "banned", "The show's author blocked you from the chat");
        }
        if (!author.optBoolean("verified")) {
            throw BackendStub.error(403, "unverified", "Verify your account to chat");
        }
        if (text.trim().isEmpty()) {
            throw BackendStub.error(400, "missing_parameter", "Missing parameter text");
        }
        JSONObject message = new JSONObject().put("message_id", ++_lastMessageId).put("episode_id", episodeId)
                .put("text", text).put("created_at", Store.iso(System.currentTimeMillis())).put("author", author);
        if (!_messages.containsKey(episodeId)) {
            _messages.put(episodeId, new ArrayList<JSONObject>());
        }
        _messages.get(episodeId).add(0, message);
        _store.countMessage(episodeId);
        Realtime.publish("episode-" + episodeId, "new_message", message);
        return message;
    }

    /** The show's author blocks or unblocks a user; every episode channel hears it. */
    synchronized void block(int userId, int blockedId, boolean blocked) throws JSONException {
        author(userId);
        JSONObject user = _store.me(blockedId);
        if (blocked ? _blocked.add(blockedId) : _blocked.remove(blockedId)) {
            Realtime.publish("episode-", blocked ? "user_blocked" : "user_unblocked", user);
        }
    }

    private void author(int userId) throws JSONException {
        if (userId != _store.show().getInt("author_id")) {
            throw BackendStub.error(403, "forbidden", "Only the show's author manages blocks");
        }
    }
}
