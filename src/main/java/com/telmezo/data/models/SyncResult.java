package com.telmezo.data.models;

import com.telmezo.data.parsers.JsonDecoder;
import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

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

    public static <M> SyncResult<SyncModel<M>> createFromJson(JSONObject json, JsonDecoder<SyncModel<M>> parser) throws JSONException {
        List<SyncModel<M>> items = JsonUtil.optList(json, "items", parser);
        return new SyncResult<>(json.optLong("revision"), items != null ? items : new ArrayList<SyncModel<M>>());
    }
}
