/*
 * Decodes one episode chapter, with its id, time span, title and links, from JSON; there is no
 * encoder.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class EpisodeChapterJsonParser {

    private EpisodeChapterJsonParser() {}

    /**
     * starts_at and ends_at are in ms; a missing ends_at reads as 0 (unknown).
     */
    public static final JsonDecoder<EpisodeChapter> DECODER = new JsonDecoder<EpisodeChapter>() {
        @Override
        public EpisodeChapter decode(JSONObject json) throws JSONException {
            // chapter_id is required and throws JSONException when missing; a missing starts_at
            // reads as 0 ms, which places the chapter at the very start of the episode.
            return new EpisodeChapter(json.getInt("chapter_id"))
                .setStartsAt(json.optLong("starts_at"))
                .setEndsAt(json.optLong("ends_at"))
                .setTitle(JsonUtil.optString(json, "title"))
                .setImageOriginalUrl(JsonUtil.optString(json, "image_original_url"))
                .setExternalUrl(JsonUtil.optString(json, "external_url"));
        }
    };
}
