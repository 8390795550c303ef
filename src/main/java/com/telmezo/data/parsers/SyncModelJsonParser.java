package com.telmezo.data.parsers;

import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sync item: {"<idKey>": id, "<modelKey>": {...}}; a null or absent model means deleted.
 */
public class SyncModelJsonParser<T> implements JsonDecoder<SyncModel<T>>, JsonEncoder<SyncModel<T>> {

    private final String _idKey;
    private final String _modelKey;
    private final JsonDecoder<T> _decoder;
    private final JsonEncoder<T> _encoder;

    public SyncModelJsonParser(String idKey, String modelKey, JsonDecoder<T> decoder, JsonEncoder<T> encoder) {
        _idKey = idKey;
        _modelKey = modelKey;
        _decoder = decoder;
        _encoder = encoder;
    }

    @Override
    public SyncModel<T> decode(JSONObject json) throws JSONException {
        return new SyncModel<T>(json.getInt(_idKey)).setModel(JsonUtil.optObject(json, _modelKey, _decoder));
    }

    @Override
    public JSONObject encode(SyncModel<T> model) throws JSONException {
        return new JSONObject()
            .put(_idKey, model.getId())
            .put(_modelKey, Json.object(model.getModel(), _encoder));
    }
}
