package com.telmezo.data.parsers;

import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sync item: {"<idKey>": id, "<modelKey>": {...}}; a null or absent model means deleted.
 * Sync items are only read, so the encoder its callers pass is not used.
 */
public class SyncModelJsonParser<T> implements JsonDecoder<SyncModel<T>> {

    private final String _idKey;
    private final String _modelKey;
    private final JsonDecoder<T> _decoder;

    public SyncModelJsonParser(String idKey, String modelKey, JsonDecoder<T> decoder, JsonEncoder<T> encoder) {
        _idKey = idKey;
        _modelKey = modelKey;
        _decoder = decoder;
    }

    @Override
    public SyncModel<T> decode(JSONObject json) throws JSONException {
        return new SyncModel<T>(json.getInt(_idKey)).setModel(JsonUtil.optObject(json, _modelKey, _decoder));
    }
}
