/*
 * Converts a User to and from one flat JSON object, with the features and epidemicsound flag
 * objects built inline. The decoder fills most fields through chained setters, then sets profile
 * text, counters and follow flags in separate statements. The encoder writes every one of those
 * keys. DECODER is also used by the episode, show and message parsers for their nested authors,
 * and ENCODER by the episode and show parsers.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.EpidemicSound;
import com.telmezo.data.models.User;
import com.telmezo.data.models.UserFeatures;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserJsonParser {

    private UserJsonParser() {}

    public static final JsonDecoder<User> DECODER = new JsonDecoder<User>() {
        @Override
        public User decode(JSONObject json) throws JSONException {
            // Both nested objects are read before the chain so each setter receives either a built
            // object or null; an absent key yields null rather than an object whose flag is false.
            JSONObject features = json.optJSONObject("features");
            JSONObject epidemicSound = json.optJSONObject("epidemicsound");
            // user_id is required and throws JSONException when missing. occupation_id goes
            // through Json.optInteger, which returns null for an absent or JSON-null key instead
            // of 0, so a missing occupation stays distinct from an id of 0.
            User user = new User(json.getInt("user_id"))
                .setFullname(JsonUtil.optString(json, "fullname"))
                .setImageOriginalUrl(JsonUtil.optString(json, "image_original_url"))
                .setKind(JsonUtil.optString(json, "kind"))
                .setGender(JsonUtil.optString(json, "gender"))
                .setBirthday(JsonUtil.optString(json, "birthday"))
                .setFeatures(features != null ? new UserFeatures(features.optBoolean("ihr_talent_enabled")) : null)
                .setPlan(JsonUtil.optString(json, "plan"))
                .setVerified(json.optBoolean("verified"))
                .setOccupationId(Json.optInteger(json, "occupation_id"))
                .setLocation(JsonUtil.optString(json, "location"))
                .setEpidemicSound(epidemicSound != null ? new EpidemicSound(epidemicSound.optBoolean("enabled")) : null)
                .setFacebookConnected(json.optBoolean("facebook_connected"))
                .setFacebookPermissions(Json.optStrings(json, "facebook_permissions"))
                .setFacebookUserId(JsonUtil.optString(json, "facebook_user_id"))
                .setFacebookPageId(JsonUtil.optString(json, "facebook_page_id"))
                .setFacebookPageName(JsonUtil.optString(json, "facebook_page_name"))
                .setTwitterConnected(json.optBoolean("twitter_connected"))
                .setYoutubeConnected(json.optBoolean("youtube_connected"))
                .setAcceptLatestTosUrl(JsonUtil.optString(json, "accept_latest_tos_url"));

            // These setters return void
            user.setSiteUrl(JsonUtil.optString(json, "site_url"));
            user.setDescription(JsonUtil.optString(json, "description"));
            user.setTwitterUsername(JsonUtil.optString(json, "twitter_username"));
            user.setContactEmail(JsonUtil.optString(json, "contact_email"));
            user.setWebsiteUrl(JsonUtil.optString(json, "website_url"));
            user.setFacebookPermalink(JsonUtil.optString(json, "facebook_permalink"));
            // Missing counters read as 0 and missing follow flags as false, so a user decoded
            // without them is indistinguishable from one with no followers.
            user.setFollowersCount(json.optInt("followers_count"));
            user.setFollowingsCount(json.optInt("followings_count"));
            // is_following_you and you_are_following describe the two follow directions; the
            // encoder writes them from isFollowingYou and getYouAreFollowing under these same
            // keys.
            user.setIsFollowingYou(json.optBoolean("is_following_you"));
            user.setYouAreFollowing(json.optBoolean("you_are_following"));
            return user;
        }
    };

    /**
     * Writes each key the decoder reads, including those the decoder sets in separate statements
     * after the chain.
     */
    public static final JsonEncoder<User> ENCODER = new JsonEncoder<User>() {
        @Override
        public JSONObject encode(User u) throws JSONException {
            // When getOccupationId returns null, put drops the key, and the decoder's optInteger
            // reads that absence back as null. Json.array keeps a null permission list null, while
            // an empty list becomes [] and decodes as an empty array. features and epidemicsound
            // are each rebuilt as a one-flag object, or omitted when null.
            return new JSONObject()
                .put("user_id", u.getUserId())
                .put("fullname", u.getFullname())
                .put("site_url", u.getSiteUrl())
                .put("description", u.getDescription())
                .put("twitter_username", u.getTwitterUsername())
                .put("contact_email", u.getContactEmail())
                .put("website_url", u.getWebsiteUrl())
                .put("facebook_permalink", u.getFacebookPermalink())
                .put("image_original_url", u.getImageOriginalUrl())
                .put("kind", u.getKind())
                .put("gender", u.getGender())
                .put("birthday", u.getBirthday())
                .put("features", u.getFeatures() != null ? new JSONObject().put("ihr_talent_enabled", u.getFeatures().isIHRTalentEnabled()) : null)
                .put("plan", u.getPlan())
                .put("followers_count", u.getFollowersCount())
                .put("followings_count", u.getFollowingsCount())
                .put("is_following_you", u.isFollowingYou())
                .put("you_are_following", u.getYouAreFollowing())
                .put("verified", u.isVerified())
                .put("occupation_id", u.getOccupationId())
                .put("location", u.getLocation())
                .put("facebook_connected", u.isFacebookConnected())
                .put("facebook_permissions", Json.array(u.getFacebookPermissions()))
                .put("facebook_user_id", u.getFacebookUserId())
                .put("facebook_page_id", u.getFacebookPageId())
                .put("facebook_page_name", u.getFacebookPageName())
                .put("twitter_connected", u.isTwitterConnected())
                .put("youtube_connected", u.isYoutubeConnected())
                .put("accept_latest_tos_url", u.getAcceptLatestTosUrl())
                .put("epidemicsound", u.getEpidemicSound() != null ? new JSONObject().put("enabled", u.getEpidemicSound().isEnabled()) : null);
        }
    };
}
