/*
 * Converts a Show, with its nested author and category, to and from JSON. The author is handed to
 * UserJsonParser in both directions, while the category is read and written inline as
 * {"category_id", "name"}. The favorite setters (setFavorited...) and getters (getFavorite...,
 * isFavorite...) differ in stem, but both sides use the same JSON keys, and the encoder writes
 * every key the decoder reads.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.Show;
import com.telmezo.data.models.ShowCategory;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShowJsonParser {

    private ShowJsonParser() {}

    /**
     * episodes_sorting, override_episodes_sorting and ihr_status stay plain strings rather than
     * going through Json.optEnum, so an unrecognised value is never turned into null here.
     */
    public static final JsonDecoder<Show> DECODER = new JsonDecoder<Show>() {
        @Override
        public Show decode(JSONObject json) throws JSONException {
            // Read before the chain so a single expression inside it can pass either a built
            // ShowCategory or null.
            JSONObject category = json.optJSONObject("category");
            // show_id is required, and so is category_id whenever a category object is present;
            // getInt throws JSONException in either case and fails the whole show. Missing counts
            // read as 0 and missing flags as false, and an absent category leaves the category
            // null rather than empty.
            return new Show(json.getInt("show_id"))
                .setTitle(JsonUtil.optString(json, "title"))
                .setDescription(JsonUtil.optString(json, "description"))
                .setAuthor(JsonUtil.optObject(json, "author", UserJsonParser.DECODER))
                .setAuthorId(json.optInt("author_id"))
                .setWebsiteUrl(JsonUtil.optString(json, "website_url"))
                .setEmail(JsonUtil.optString(json, "email"))
                .setFacebookUrl(JsonUtil.optString(json, "facebook_url"))
                .setTwitterName(JsonUtil.optString(json, "twitter_name"))
                .setSkypeName(JsonUtil.optString(json, "skype_name"))
                .setSmsNumber(JsonUtil.optString(json, "sms_number"))
                .setTelephoneNumber(JsonUtil.optString(json, "telephone_number"))
                .setImageOriginalUrl(JsonUtil.optString(json, "image_original_url"))
                .setFavoritedNotificationsEnabled(json.optBoolean("notifications_enabled"))
                .setFavoritedAutodownloadEnabled(json.optBoolean("autodownload_enabled"))
                .setFavoritedAt(JsonUtil.optString(json, "favorite_at"))
                .setFavoritedLastSeenAt(JsonUtil.optString(json, "last_seen_at"))
                .setFavoritedLastEpisodeAt(JsonUtil.optString(json, "last_episode_at"))
                .setEpisodesSorting(JsonUtil.optString(json, "episodes_sorting"))
                .setOverrideEpisodesSorting(JsonUtil.optString(json, "override_episodes_sorting"))
                .setCategory(category != null ? new ShowCategory(category.getInt("category_id"), JsonUtil.optString(category, "name")) : null)
                .setListenableEpisodesCount(json.optInt("listenable_episodes_count"))
                .setEditableEpisodesCount(json.optInt("editable_episodes_count"))
                .setIhrStatus(JsonUtil.optString(json, "ihr_status"))
                .setLanguage(JsonUtil.optString(json, "language"))
                .setFacebookPageId(JsonUtil.optString(json, "facebook_page_id"))
                .setFacebookPageName(JsonUtil.optString(json, "facebook_page_name"))
                .setNextEpisodeSuggestedTitle(JsonUtil.optString(json, "next_episode_suggested_title"));
        }
    };

    public static final JsonEncoder<Show> ENCODER = new JsonEncoder<Show>() {
        @Override
        public JSONObject encode(Show s) throws JSONException {
            // Fetched once for the inline category object; a null category, like a null author or
            // string, is left out because put removes keys given null.
            ShowCategory category = s.getCategory();
            // Favorite flags and timestamps go out under notifications_enabled,
            // autodownload_enabled, favorite_at, last_seen_at and last_episode_at, the same keys
            // the decoder reads into the setFavorited... setters.
            return new JSONObject()
                .put("show_id", s.getShowId())
                .put("title", s.getTitle())
                .put("description", s.getDescription())
                .put("author", Json.object(s.getAuthor(), UserJsonParser.ENCODER))
                .put("author_id", s.getAuthorId())
                .put("website_url", s.getWebsiteUrl())
                .put("email", s.getEmail())
                .put("facebook_url", s.getFacebookUrl())
                .put("twitter_name", s.getTwitterName())
                .put("skype_name", s.getSkypeName())
                .put("sms_number", s.getSmsNumber())
                .put("telephone_number", s.getTelephoneNumber())
                .put("image_original_url", s.getImageOriginalUrl())
                .put("notifications_enabled", s.isFavoriteNotificationsEnabled())
                .put("autodownload_enabled", s.isFavoriteAutodownloadEnabled())
                .put("favorite_at", s.getFavoriteAt())
                .put("last_seen_at", s.getFavoriteLastSeenAt())
                .put("last_episode_at", s.getFavoriteLastEpisodeAt())
                .put("episodes_sorting", s.getEpisodesSorting())
                .put("override_episodes_sorting", s.getOverrideEpisodesSorting())
                .put("category", category != null ? new JSONObject().put("category_id", category.getCategoryId()).put("name", category.getName()) : null)
                .put("listenable_episodes_count", s.getListenableEpisodesCount())
                .put("editable_episodes_count", s.getEditableEpisodesCount())
                .put("ihr_status", s.getIhrStatus())
                .put("language", s.getLanguage())
                .put("facebook_page_id", s.getFacebookPageId())
                .put("facebook_page_name", s.getFacebookPageName())
                .put("next_episode_suggested_title", s.getNextEpisodeSuggestedTitle());
        }
    };
}
