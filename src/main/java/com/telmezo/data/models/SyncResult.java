package com.telmezo.data.models;

import com.telmezo.data.parsers.SyncModelJsonParser;
import com.telmezo.data.sync.SyncModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The changes since a revision: {"revision": N, "items": [...]}.
 */
public class SyncResult<T> {

    private final long _revision;
    private final List<T> _items;

    public SyncResult(long revision, List<T> items) {
        _revision = revision;
        _items = items;
    }

    public long getRevision() {
        return _revision;
    }

    public List<T> getItems() {
        return _items;
    }

    public static <M> SyncResult<SyncModel<M>> createFromJson(JSONObject json, SyncModelJsonParser<M> parser) throws JSONException {
        JSONArray array = json.optJSONArray("items");
        List<SyncModel<M>> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parser.decode(array.getJSONObject(i)));
        }
        return new SyncResult<>(json.optLong("revision"), items);
    }
}
