/*
 * Decodes one message posted on an episode, with its author decoded by UserJsonParser; there is no
 * encoder.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.EpisodeMessage;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class EpisodeMessageJsonParser {

    private EpisodeMessageJsonParser() {}

    public static final JsonDecoder<EpisodeMessage> DECODER = new JsonDecoder<EpisodeMessage>() {
        @Override
        public EpisodeMessage decode(JSONObject json) throws JSONException {
            // message_id is required and throws JSONException when missing; a missing episode_id
            // reads as 0, which cannot be told apart from a real id of 0.
            return new EpisodeMessage(json.getInt("message_id"))
                .setEpisodeId(json.optInt("episode_id"))
                .setAuthor(JsonUtil.optObject(json, "author", UserJsonParser.DECODER))
                .setText(JsonUtil.optString(json, "text"))
                .setCreatedAt(JsonUtil.optString(json, "created_at"));
        }
    };
}
