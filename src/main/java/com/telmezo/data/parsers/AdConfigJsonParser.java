/*
 * Converts AdConfig to and from a two-field JSON object, {"enabled", "client_eu"}.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.AdConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfigJsonParser {

    private AdConfigJsonParser() {}

    public static final JsonDecoder<AdConfig> DECODER = new JsonDecoder<AdConfig>() {
        @Override
        public AdConfig decode(JSONObject json) throws JSONException {
            // optBoolean reads a missing or unparseable value as false, so an empty object decodes
            // to a config with both flags off.
            return new AdConfig()
                .setEnabled(json.optBoolean("enabled"))
                .setClientEU(json.optBoolean("client_eu"));
        }
    };

    /**
     * A null config encodes as null (PreferencesManager then stores nothing).
     */
    public static final JsonEncoder<AdConfig> ENCODER = new JsonEncoder<AdConfig>() {
        @Override
        public JSONObject encode(AdConfig config) throws JSONException {
            // Uses the same two keys the decoder reads.
            return config == null ? null : new JSONObject()
                .put("enabled", config.getEnabled())
                .put("client_eu", config.isClientEU());
        }
    };
}
