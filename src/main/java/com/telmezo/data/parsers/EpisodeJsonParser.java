/*
 * Converts an Episode, together with its nested author, show and audio segments, to and from JSON.
 * Nested models are handed to UserJsonParser, ShowJsonParser and AudioSegmentJsonParser, so a
 * change to any of those formats also changes episode JSON. The encoder writes every key the
 * decoder reads, including auto_published_at and offline_status, which the decoder sets outside
 * the main chain.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.Episode;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Episode <-> JSON. Carries every field (user state and offline fields included), since episodes
 * travel between screens, into the database and to cast receivers as this JSON.
 */
public final class EpisodeJsonParser {

    private EpisodeJsonParser() {}

    public static final JsonDecoder<Episode> DECODER = new JsonDecoder<Episode>() {
        @Override
        public Episode decode(JSONObject json) throws JSONException {
            // episode_id is the only required key. A missing or unrecognised type, visibility or
            // encoding_status becomes null, because Json.optEnum finds no matching constant.
            // Missing numbers read as 0 and missing booleans as false, except download_enabled,
            // which defaults to true, so JSON without that key yields a downloadable episode.
            Episode episode = new Episode(json.getInt("episode_id"))
                .setType(Json.optEnum(json, "type", Episode.Type.class))
                .setTitle(JsonUtil.optString(json, "title"))
                .setVisibility(Json.optEnum(json, "visibility", Episode.Visibility.class))
                .setPublishedAt(JsonUtil.optString(json, "published_at"))
                .setDescription(JsonUtil.optString(json, "description"))
                .setDuration(json.optLong("duration"))
                .setSiteUrl(JsonUtil.optString(json, "site_url"))
                .setTags(Json.optStrings(json, "tags"))
                .setImageOriginalUrl(JsonUtil.optString(json, "image_original_url"))
                .setNonStopLive(json.optBoolean("is_live247"))
                .setOnAir(json.optBoolean("is_on_air"))
                .setMediaUrl(JsonUtil.optString(json, "media_url"))
                .setExplicit(json.optBoolean("explicit"))
                .setEncodingStatus(Json.optEnum(json, "encoding_status", Episode.EncodingStatus.class))
                .setAuthorId(json.optInt("author_id"))
                .setAuthor(JsonUtil.optObject(json, "author", UserJsonParser.DECODER))
                .setShowId(json.optInt("show_id"))
                .setShow(JsonUtil.optObject(json, "show", ShowJsonParser.DECODER))
                .setLikesCount(json.optInt("likes_count"))
                .setMessagesCount(json.optInt("messages_count"))
                .setLikedAt(JsonUtil.optString(json, "liked_at"))
                .setBookmarkedAt(JsonUtil.optString(json, "bookmarked_at"))
                .setPlayedAt(JsonUtil.optString(json, "played_at"))
                .setPlayedLastPosition(json.optLong("played_last_position"))
                .setOfflineAt(JsonUtil.optString(json, "offline_at"))
                .setOfflineUrl(JsonUtil.optString(json, "offline_url"))
                .setOfflineFilepath(JsonUtil.optString(json, "offline_filepath"))
                .setDownloadEnabled(json.optBoolean("download_enabled", true))
                .setAutoDownloadedAt(JsonUtil.optString(json, "auto_download_at"))
                .setSegments(JsonUtil.optList(json, "segments", AudioSegmentJsonParser.DECODER));

            episode.setAutoPublishedAt(JsonUtil.optString(json, "auto_published_at"));

            // Applied only when present and recognised, so an absent or unknown name leaves the
            // status the Episode already holds instead of overwriting it with null.
            Episode.OfflineStatus offlineStatus = Json.optEnum(json, "offline_status", Episode.OfflineStatus.class);
            if (offlineStatus != null) {
                episode.setOfflineStatus(offlineStatus);
            }
            return episode;
        }
    };

    /**
     * Nested author, show and segments go through Json.object and Json.array, which return null
     * for a null model or list, so those keys are then left out.
     */
    public static final JsonEncoder<Episode> ENCODER = new JsonEncoder<Episode>() {
        @Override
        public JSONObject encode(Episode e) throws JSONException {
            // Every null string, enum name or tag array is likewise dropped, since put removes a
            // key given null. Enum names are written in lower case, which Json.optEnum reads
            // case-insensitively. getAutoDownloadedAt is stored under auto_download_at, matching
            // the decoder's spelling.
            return new JSONObject()
                .put("episode_id", e.getEpisodeId())
                .put("type", Json.enumName(e.getType()))
                .put("title", e.getTitle())
                .put("visibility", Json.enumName(e.getVisibility()))
                .put("published_at", e.getPublishedAt())
                .put("description", e.getDescription())
                .put("duration", e.getDuration())
                .put("site_url", e.getSiteUrl())
                .put("tags", Json.array(e.getTags()))
                .put("image_original_url", e.getImageOriginalUrl())
                .put("is_live247", e.isNonStopLive())
                .put("is_on_air", e.isOnAir())
                .put("media_url", e.getMediaUrl())
                .put("auto_published_at", e.getAutoPublishedAt())
                .put("explicit", e.isExplicit())
                .put("encoding_status", Json.enumName(e.getEncodingStatus()))
                .put("author_id", e.getAuthorId())
                .put("author", Json.object(e.getAuthor(), UserJsonParser.ENCODER))
                .put("show_id", e.getShowId())
                .put("show", Json.object(e.getShow(), ShowJsonParser.ENCODER))
                .put("likes_count", e.getLikesCount())
                .put("messages_count", e.getMessagesCount())
                .put("liked_at", e.getLikedAt())
                .put("bookmarked_at", e.getBookmarkedAt())
                .put("played_at", e.getPlayedAt())
                .put("played_last_position", e.getPlayedLastPosition())
                .put("offline_at", e.getOfflineAt())
                .put("offline_status", Json.enumName(e.getOfflineStatus()))
                .put("offline_url", e.getOfflineUrl())
                .put("offline_filepath", e.getOfflineFilepath())
                .put("download_enabled", e.isDownloadEnabled())
                .put("auto_download_at", e.getAutoDownloadedAt())
                .put("segments", Json.array(e.getSegments(), AudioSegmentJsonParser.ENCODER));
        }
    };
}
