/*
 * Converts a channel's id, name and square image URL to and from JSON, using the same keys in both
 * directions.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.Channel;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelJsonParser {

    private ChannelJsonParser() {}

    public static final JsonDecoder<Channel> DECODER = new JsonDecoder<Channel>() {
        @Override
        public Channel decode(JSONObject json) throws JSONException {
            // channel_id is required, and a missing one throws JSONException; the name and image
            // URL are optional.
            return new Channel(json.getInt("channel_id"))
                .setName(JsonUtil.optString(json, "name"))
                .setSquareImageOriginalUrl(JsonUtil.optString(json, "square_image_original_url"));
        }
    };

    public static final JsonEncoder<Channel> ENCODER = new JsonEncoder<Channel>() {
        @Override
        public JSONObject encode(Channel c) throws JSONException {
            // A null name or image URL is left out of the object, because put with a null value
            // removes the key.
            return new JSONObject()
                .put("channel_id", c.getChannelId())
                .put("name", c.getName())
                .put("square_image_original_url", c.getSquareImageOriginalUrl());
        }
    };
}
