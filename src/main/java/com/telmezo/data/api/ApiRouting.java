/*
 * Maps short route names to URL path templates and turns a name plus parameters into a full URL.
 * The template table is static, filled once when the class loads and shared by every instance.
 * Each instance holds only the base URL that is put in front of the chosen template. route passes
 * the joined template, with its :name: placeholders, and the caller's parameter map to
 * UrlUtil.buildUrl. Unknown names give null instead of an exception.
 */
package com.telmezo.data.api;

import com.telmezo.data.http.HttpRouting;
import com.telmezo.data.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

public class ApiRouting implements HttpRouting {
    /**
     * Put directly in front of every template. Each template already starts with "/", so a base
     * ending in "/" would give a doubled slash.
     */
    private final String _baseUrl;

    /**
     * Written only in the static initializer below and only read afterwards. A repeated key in a
     * put would silently replace the earlier template.
     */
    private static final Map<String, String> ROUTES = new HashMap<String, String>();

    static {
        // User
        ROUTES.put("me",                     "/v2/me");
        // Variable segments are written between colons, so the parameter names that callers pass
        // must use these exact spellings, such as user_id.
        ROUTES.put("user",                   "/v2/users/:user_id:");
        ROUTES.put("user_followings",        "/v2/users/:user_id:/followings");
        ROUTES.put("user_followers",         "/v2/users/:user_id:/followers");
        ROUTES.put("user_shows",             "/v2/users/:user_id:/shows");
        ROUTES.put("user_favorites",         "/v2/users/:user_id:/favorites");
        ROUTES.put("user_episodes",          "/v2/users/:user_id:/episodes");
        ROUTES.put("user_facebook",          "/v2/users/:user_id:/facebook");
        ROUTES.put("user_twitter",           "/v2/users/:user_id:/twitter");
        ROUTES.put("user_youtube",           "/v2/users/:user_id:/youtube");
        ROUTES.put("user_facebook_pages",    "/v2/users/:user_id:/facebook/pages");
        // Holds two separate ids, so callers must supply both follower_id and followed_id.
        ROUTES.put("user_follow",            "/v2/users/:follower_id:/followings/:followed_id:");
        ROUTES.put("user_images",            "/v2/users/:user_id:/images");

        // Show
        ROUTES.put("shows",                  "/v2/shows");
        ROUTES.put("show",                   "/v2/shows/:show_id:");
        ROUTES.put("show_episodes",          "/v2/shows/:show_id:/episodes");
        ROUTES.put("show_categories",        "/v2/show-categories");

        // Episode
        ROUTES.put("episode",                "/v2/episodes/:episode_id:");
        // Shares the /v2/episodes/ prefix with the id route above but takes two segments: the
        // owner's permalink and the episode's.
        ROUTES.put("episode_permalink",      "/v2/episodes/:user_permalink:/:episode_permalink:");
        ROUTES.put("episode_drafts",         "/v2/episodes/drafts");

        // Favorite shows
        ROUTES.put("favorite_shows_sync",    "/v2/sync/users/:user_id:/favorites");
        ROUTES.put("favorite_show",          "/v2/users/:user_id:/favorites/:show_id:");

        // Bookmark episodes
        ROUTES.put("bookmark_episodes_sync", "/v2/sync/users/:user_id:/bookmarks");
        ROUTES.put("bookmark_episode",       "/v2/users/:user_id:/bookmarks/:episode_id:");

        // Like episodes
        ROUTES.put("like_episodes_sync",     "/v2/sync/users/:user_id:/likes");
        ROUTES.put("like_episode",           "/v2/users/:user_id:/likes/:episode_id:");
        ROUTES.put("episode_likes",          "/v2/episodes/:episode_id:/likes");

        // Play episodes
        ROUTES.put("plays_episodes_sync",    "/v2/sync/users/:user_id:/plays");
        ROUTES.put("plays_episode",          "/v2/users/:user_id:/plays/:episode_id:");

        // Messages
        ROUTES.put("episode_messages",        "/v2/episodes/:episode_id:/messages");
        ROUTES.put("episode_message",         "/v2/episodes/:episode_id:/messages/:message_id:");
        ROUTES.put("report_episode_message",  "/v2/episodes/:episode_id:/messages/:message_id:/report-abuse");

        // Chapters
        ROUTES.put("episode_chapters", "/v2/episodes/:episode_id:/chapters");

        // Block
        ROUTES.put("blocked_user",    "/v2/users/:user_id:/blocks/:blocked_id:");
        ROUTES.put("blocked_users",   "/v2/users/:user_id:/blocks");

        // Auth
        ROUTES.put("oauth_token",           "/oauth2/token");
        ROUTES.put("oauth_redirect",        "/v2/auth/sso");
        ROUTES.put("google_exchange_code",  "/v2/google/exchange-code");

        // Deeplink
        ROUTES.put("deeplink", "/v2/deeplink");

        // Search
        ROUTES.put("search", "/v2/search");

        // Channels / Activity Feed
        ROUTES.put("channels_sync",    "/v2/sync/channels");
        ROUTES.put("channel_episodes", "/v2/channels/:channel_id:/items");

        // Statistics
        ROUTES.put("statistics_plays",              "/v2/statistics/plays");
        ROUTES.put("statistics_stops",              "/v2/statistics/stops");
        ROUTES.put("user_statistics_overall",       "/v2/users/:user_id:/statistics");

        // Explore
        ROUTES.put("explore_lists",       "/v2/explore/lists");
        ROUTES.put("explore_list",        "/v2/explore/lists/:list_id:");
        ROUTES.put("explore_list_items",  "/v2/explore/lists/:list_id:/items");

        // Newsfeed
        ROUTES.put("newsfeed",  "/v2/users/:user_id:/newsfeed");

        // Notifications
        ROUTES.put("notifications_sync",      "/v2/sync/users/:user_id:/notifications");
        ROUTES.put("notifications_mark_read", "/v2/users/:user_id:/notifications/read");
        ROUTES.put("push_notifications_sync", "/v2/sync/users/:user_id:/push-notifications");

        // Recording
        ROUTES.put("recording_config", "/v2/me/recording/config");

        // Custom app
        ROUTES.put("customapp_data", "/v2/store/applications/:app_id:/data");
    }

    public ApiRouting(String baseUrl) {
        _baseUrl = baseUrl;
    }

    @Override
    public String route(String name, Map<String, String> parameters) {
        // Checking the key first means an unknown name returns null instead of appending a missing
        // template to the base URL.
        if (!ROUTES.containsKey(name)) {
            return null;
        }

        // For example, "user" with base B becomes B + "/v2/users/:user_id:", and the parameter map
        // goes along with it.
        return UrlUtil.buildUrl(_baseUrl + ROUTES.get(name), parameters);
    }
}
