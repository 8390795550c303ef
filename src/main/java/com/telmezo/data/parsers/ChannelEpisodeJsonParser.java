/*
 * Decodes a channel entry that wraps one episode with its breaking flag and sort position.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.ChannelEpisode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"episode": {...with segments}, "is_breaking": bool, "sort": int}
 */
public final class ChannelEpisodeJsonParser {

    private ChannelEpisodeJsonParser() {}

    public static final JsonDecoder<ChannelEpisode> PARSER = new JsonDecoder<ChannelEpisode>() {
        @Override
        public ChannelEpisode decode(JSONObject json) throws JSONException {
            // episode is required, since getJSONObject throws when it is absent or not an object,
            // and it is decoded by EpisodeJsonParser.DECODER; a missing is_breaking reads as false
            // and a missing sort as 0.
            return new ChannelEpisode(
                EpisodeJsonParser.DECODER.decode(json.getJSONObject("episode")),
                json.optBoolean("is_breaking"),
                json.optInt("sort")
            );
        }
    };
}
