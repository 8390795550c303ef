/* Backend stand-in for the app's API, ads and media servers: its data, i.e. the data file
 * (stubs/server/backend-data.json) plus what clients sent since start (users, tokens, plays, likes,
 * statistics; episodes' likes and messages counts follow them). */
package com.telmezo.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    /** Channels come from the data file only, so their sync revision never moves. */
    private static final long CHANNELS_REVISION = 1;
    /** How long the signed-like audio URL of an episode segment stays valid. */
    private static final long SEGMENT_TTL_MS = 3600 * 1000L;

    private final JSONObject _data;
    private final JSONArray _users;
    private final String _clientId;
    private final String _clientSecret;
    private final String _wwwBase;
    private final String _startedAt = iso(System.currentTimeMillis());
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Integer> _tokens = new HashMap<>();
    /** SSO login token (of a login_url) -> user id. */
    private final Map<String, Integer> _sso = new HashMap<>();
    /** "userId:episodeId" -> play, kept in revision order. */
    private final Map<String, JSONObject> _plays = new LinkedHashMap<>();
    private final Map<String, JSONArray> _statistics = new HashMap<>();
    /** "userId:episodeId" -> like ({"episode_id", "user_id", "created_at", "revision"}, "deleted" once unliked), in revision order. */
    private final Map<String, JSONObject> _likes = new LinkedHashMap<>();
    private final JSONArray _tracking = new JSONArray();
    private long _revision;

    Store(File dataFile, File configFile) {
        try {
            _data = new JSONObject(read(dataFile));
            _users = _data.getJSONArray("users");
            String config = read(configFile);
            _clientId = config(config, "config_api_app_id");
            _clientSecret = config(config, "config_api_app_secret");
            _wwwBase = config(config, "config_www_base_url");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Backend stand-in: cannot read its data (run from the project root)", e);
        }
    }

    //---------------------------------------------
    // Application, show, episodes, chapters, channels

    synchronized JSONObject applicationData(int appId) throws JSONException {
        JSONObject app = _data.getJSONObject("application");
        if (app.getInt("application_id") != appId) {
            throw BackendStub.error(404, "not_found", "Unknown application " + appId);
        }
        // The app's licence check: a stand-in always refuses, whatever anyone sends.
        JSONObject out = copy(app).put("subscription_active", false);
        return new JSONObject().put("application", out).put("show", show());
    }

    synchronized JSONObject show() throws JSONException {
        JSONObject show = _data.getJSONObject("show");
        return copy(show).put("author", user(show.getInt("author_id"), true))
                .put("listenable_episodes_count", _data.getJSONArray("episodes").length());
    }

    synchronized List<JSONObject> showEpisodes(int showId, final boolean newest, boolean segments) throws JSONException {
        if (showId != _data.getJSONObject("show").getInt("show_id")) {
            throw BackendStub.error(404, "not_found", "Unknown show " + showId);
        }
        List<JSONObject> raw = list(_data.getJSONArray("episodes"));
        Collections.sort(raw, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = a.optString("published_at").compareTo(b.optString("published_at"));
                if (c == 0) {
                    c = a.optInt("episode_id") - b.optInt("episode_id");
                }
                return newest ? -c : c;
            }
        });
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : raw) {
            out.add(episode(e, segments));
        }
        return out;
    }

    synchronized JSONObject episode(int episodeId, boolean segments) throws JSONException {
        // Other shows' episodes (external_episodes) are served as they are
        JSONArray external = _data.optJSONArray("external_episodes");
        for (int i = 0; external != null && i < external.length(); i++) {
            if (external.getJSONObject(i).getInt("episode_id") == episodeId) {
                return copy(external.getJSONObject(i));
            }
        }
        return episode(rawEpisode(episodeId), segments);
    }

    /** The episode whose site_url ends with /{userPermalink}/{episodePermalink} and whose author has that permalink. */
    synchronized JSONObject episode(String userPermalink, String episodePermalink, boolean segments) throws JSONException {
        JSONObject author = user(_data.getJSONObject("show").getInt("author_id"), false);
        for (JSONObject e : list(_data.getJSONArray("episodes"))) {
            if (userPermalink.equals(lastSegment(author.optString("site_url")))
                    && episodePermalink.equals(lastSegment(e.optString("site_url")))) {
                return episode(e, segments);
            }
        }
        throw BackendStub.error(404, "not_found", "Unknown episode " + userPermalink + "/" + episodePermalink);
    }

    synchronized long duration(int episodeId) throws JSONException {
        return rawEpisode(episodeId).getLong("duration");
    }

    synchronized List<JSONObject> chapters(int episodeId) throws JSONException {
        JSONArray chapters = rawEpisode(episodeId).optJSONArray("chapters");
        List<JSONObject> out = list(chapters == null ? new JSONArray() : chapters);
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("starts_at"), b.optLong("starts_at"));
            }
        });
        return out;
    }

    synchronized JSONObject syncChannels(long revision) throws JSONException {
        JSONArray items = new JSONArray();
        if (revision < CHANNELS_REVISION) {
            for (JSONObject c : list(_data.getJSONArray("channels"))) {
                items.put(new JSONObject().put("channel_id", c.getInt("channel_id"))
                        .put("channel", copy(c, "items")).put("created_at", _startedAt));
            }
        }
        return new JSONObject().put("revision", CHANNELS_REVISION).put("items", items);
    }

    synchronized List<JSONObject> channelItems(int channelId, boolean segments) throws JSONException {
        for (JSONObject c : list(_data.getJSONArray("channels"))) {
            if (c.getInt("channel_id") == channelId) {
                List<JSONObject> items = list(c.getJSONArray("items"));
                Collections.sort(items, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return a.optInt("sort") - b.optInt("sort");
                    }
                });
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject i : items) {
                    out.add(new JSONObject().put("episode", episode(i.getInt("episode_id"), segments))
                            .put("is_breaking", i.optBoolean("is_breaking")).put("sort", i.optInt("sort")));
                }
                return out;
            }
        }
        throw BackendStub.error(404, "not_found", "Unknown channel " + channelId);
    }

    //---------------------------------------------
    // Users and tokens

    synchronized JSONObject token(Map<String, String> p) throws JSONException {
        String clientId = need(p, "client_id");
        String clientSecret = need(p, "client_secret");
        if (!clientId.equals(_clientId) || !clientSecret.equals(_clientSecret)) {
            throw BackendStub.error(401, "invalid_client", "Unknown client or wrong client secret");
        }
        String grant = need(p, "grant_type");
        JSONObject user;
        if ("password".equals(grant)) {
            String email = need(p, "username");
            String password = need(p, "password");
            user = userByEmail(email);
            if (user == null || !password.equals(user.opt("password"))) {
                throw BackendStub.error(401, "invalid_credentials", "Wrong email or password");
            }
        } else if ("signup".equals(grant)) {
            user = createUser(need(p, "email"), need(p, "username"), need(p, "password"), p.get("username"));
        } else if ("facebook".equals(grant) || "twitter".equals(grant)) {
            user = social(grant, p);
        } else {
            throw BackendStub.error(400, "unsupported_grant_type", "Unknown grant_type " + grant);
        }
        String token = random();
        _tokens.put(token, user.getInt("user_id"));
        return new JSONObject().put("access_token", token).put("token_type", "bearer");
    }

    /** A social token of the data file maps to a user, or to a profile that allow_signup turns into a user. */
    private JSONObject social(String network, Map<String, String> p) throws JSONException {
        JSONObject identity = _data.getJSONObject(network + "_tokens").optJSONObject(need(p, network + "_token"));
        if (identity == null || ("twitter".equals(network)
                && !need(p, "twitter_user_id").equals(identity.optString("twitter_user_id")))) {
            throw BackendStub.error(401, "invalid_credentials", "Unknown " + network + " token");
        }
        if (!identity.has("user_id")) {
            String allow = p.get("allow_signup");
            if (!"true".equalsIgnoreCase(allow) && !"1".equals(allow)) {
                throw BackendStub.error(404, "user_not_found", "No account for this " + network + " identity");
            }
            JSONObject created = createUser(identity.getString("email"), identity.getString("username"), null,
                    identity.getString("fullname"));
            identity.put("user_id", created.getInt("user_id"));
        }
        return user(identity.getInt("user_id"), false);
    }

    private JSONObject createUser(String email, String username, String password, String fullname) throws JSONException {
        if (!username.matches("[A-Za-z0-9_.-]+") || !email.contains("@")) {
            throw BackendStub.error(400, "invalid_parameter", "Invalid email or username");
        }
        int id = 0;
        for (JSONObject u : list(_users)) {
            if (email.equalsIgnoreCase(u.optString("email"))) {
                throw BackendStub.error(409, "email_taken", "This email is already registered");
            }
            if (username.equalsIgnoreCase(lastSegment(u.optString("site_url")))) {
                throw BackendStub.error(409, "username_taken", "This username is already taken");
            }
            id = Math.max(id, u.getInt("user_id"));
        }
        id++;
        JSONObject user = new JSONObject().put("user_id", id).put("fullname", fullname)
                .put("kind", "listener").put("plan", "basic").put("verified", false)
                .put("site_url", _wwwBase + "/user/" + username)
                .put("image_original_url", BackendStub.BASE_URL + "/images/user-" + id + ".png")
                .put("email", email).put("password", password);
        _users.put(user);
        return user;
    }

    /** The user of a bearer token, or null. */
    synchronized Integer tokenUser(String token) {
        return token == null ? null : _tokens.get(token);
    }

    synchronized JSONObject me(int userId) throws JSONException {
        return user(userId, true);
    }

    synchronized String ssoUrl(String target, int userId) throws UnsupportedEncodingException {
        String token = random();
        _sso.put(token, userId);
        return _wwwBase + "/sso?token=" + token + "&redirect=" + URLEncoder.encode(target, "UTF-8");
    }

    /** The user an SSO token signs in; 401 when unknown. */
    synchronized int ssoUser(String token) {
        Integer userId = _sso.get(token);
        if (userId == null) {
            throw BackendStub.error(401, "invalid_token", "Unknown sign-in link");
        }
        return userId;
    }

    /** Clears the user's pending terms (accept_latest_tos_url); answers the page the flow ends on. */
    synchronized String acceptTerms(String ssoToken) throws JSONException {
        user(ssoUser(ssoToken), false).remove("accept_latest_tos_url");
        return _wwwBase + "/terms/accepted";
    }

    synchronized void revoke(String token) {
        _tokens.remove(token);
    }

    //---------------------------------------------
    // Plays and statistics

    synchronized JSONObject putPlay(int userId, int episodeId, String playedAt, long lastPosition) throws JSONException {
        rawEpisode(episodeId);
        JSONObject play = new JSONObject().put("episode_id", episodeId).put("created_at", playedAt)
                .put("last_position", lastPosition);
        keep(userId, play);
        return copy(play, "revision");
    }

    private void keep(int userId, JSONObject play) throws JSONException {
        String key = userId + ":" + play.getInt("episode_id");
        _plays.remove(key);
        _plays.put(key, play.put("revision", ++_revision));
    }

    /** The user's plays changed after revision. */
    synchronized JSONObject syncPlays(int userId, long revision) throws JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : _plays.entrySet()) {
            JSONObject play = entry.getValue();
            if (!entry.getKey().startsWith(userId + ":") || play.getLong("revision") <= revision) {
                continue;
            }
            items.put(copy(play, "revision").put("episode", episode(rawEpisode(play.getInt("episode_id")), false)
                    .put("played_at", play.get("created_at")).put("played_last_position", play.get("last_position"))));
        }
        return new JSONObject().put("revision", _revision).put("items", items);
    }

    synchronized JSONObject play(int userId, int episodeId) throws JSONException {
        JSONObject play = _plays.get(userId + ":" + episodeId);
        return play == null ? null : copy(play, "revision");
    }

    /** A chat message was posted on the episode. */
    synchronized void countMessage(int episodeId) throws JSONException {
        JSONObject raw = rawEpisode(episodeId);
        raw.put("messages_count", raw.optInt("messages_count") + 1);
    }

    synchronized void statistic(String kind, Map<String, String> params, Integer userId) throws JSONException {
        rawEpisode((int) BackendStub.number(need(params, "episode_id")));
        JSONObject stat = new JSONObject(params).put("received_at", iso(System.currentTimeMillis()));
        if (userId != null) {
            stat.put("user_id", userId);
        }
        if (!_statistics.containsKey(kind)) {
            _statistics.put(kind, new JSONArray());
        }
        _statistics.get(kind).put(stat);
    }

    synchronized JSONArray statistics(String kind) throws JSONException {
        JSONArray stats = _statistics.get(kind);
        return new JSONArray(stats == null ? "[]" : stats.toString());
    }

    //---------------------------------------------
    // Likes

    synchronized void putLike(int userId, int episodeId, boolean liked) throws JSONException {
        JSONObject raw = rawEpisode(episodeId);
        JSONObject old = _likes.remove(userId + ":" + episodeId);
        boolean was = old != null && !old.has("deleted");
        raw.put("likes_count", raw.optInt("likes_count") + (liked ? 1 : 0) - (was ? 1 : 0));
        JSONObject like = new JSONObject().put("episode_id", episodeId).put("user_id", userId)
                .put("created_at", liked && was ? old.get("created_at") : iso(System.currentTimeMillis())).put("revision", ++_revision);
        _likes.put(userId + ":" + episodeId, liked ? like : like.put("deleted", true));
    }

    /** Like syncPlays: the user's likes changed after revision, the episode null when unliked. */
    synchronized JSONObject syncLikes(int userId, long revision) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject like : _likes.values()) {
            boolean deleted = like.has("deleted");
            if (like.getInt("user_id") != userId || like.getLong("revision") <= revision || (revision == 0 && deleted)) {
                continue;
            }
            items.put(copy(like, "revision", "deleted", "user_id").put("episode", deleted ? JSONObject.NULL
                    : episode(rawEpisode(like.getInt("episode_id")), false).put("liked_at", like.get("created_at"))));
        }
        return new JSONObject().put("revision", _revision).put("items", items);
    }

    /** The users who like the episode, latest first; only the given user when userId is not null. */
    synchronized List<JSONObject> episodeLikes(int episodeId, Integer userId) throws JSONException {
        rawEpisode(episodeId);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject like : _likes.values()) {
            int liker = like.getInt("user_id");
            if (like.getInt("episode_id") == episodeId && !like.has("deleted") && (userId == null || userId == liker)) {
                out.add(0, user(liker, true).put("liked_at", like.get("created_at")));
            }
        }
        return out;
    }

    synchronized boolean liked(int userId, int episodeId) {
        JSONObject like = _likes.get(userId + ":" + episodeId);
        return like != null && !like.has("deleted");
    }

    //---------------------------------------------
    // Ads

    synchronized JSONObject adConfig() throws JSONException {
        return copy(_data.getJSONObject("ad_config"));
    }

    /** The ads whose every target key the request's params match. */
    synchronized JSONArray ads(Map<String, String> p) throws JSONException {
        if (!_clientId.equals(p.get("app_id"))) {
            throw BackendStub.error(400, "invalid_parameter", "Unknown app_id");
        }
        need(p, "install_uuid");
        JSONArray out = new JSONArray();
        for (JSONObject raw : list(_data.getJSONArray("ads"))) {
            JSONObject target = raw.getJSONObject("target");
            boolean match = true;
            for (Iterator<String> keys = target.keys(); keys.hasNext(); ) {
                String k = keys.next();
                match &= target.getString(k).equals(p.get(k));
            }
            if (match) {
                out.put(ad(raw));
            }
        }
        return out;
    }

    /** An ad without a duration has no audio (nor banner): the server's "no ad" answer. */
    private static JSONObject ad(JSONObject raw) throws JSONException {
        int id = raw.getInt("ad_id");
        JSONObject ad = new JSONObject().put("ad_id", id).put("event_trackings", trackings(id, "", "impression", "error", "no_ad"));
        if (raw.has("duration")) {
            ad.put("audio", new JSONObject().put("url", BackendStub.BASE_URL + "/ads/audio/" + id + ".wav")
                    .put("event_trackings", trackings(id, "audio_", "start", "complete")));
            ad.put("banners", new JSONArray().put(new JSONObject().put("size", "medium_rect")
                    .put("content", BackendStub.BASE_URL + "/images/ad-" + id + ".png").put("click_url", raw.getString("click_url"))
                    .put("event_trackings", trackings(id, "banner_", "impression", "click"))));
        }
        return ad;
    }

    /** Two trackers per event, both on this server. */
    private static JSONObject trackings(int adId, String kind, String... events) throws JSONException {
        JSONObject out = new JSONObject();
        for (String event : events) {
            String url = BackendStub.BASE_URL + "/v3/track?ad_id=" + adId + "&event=" + kind + event + "&tracker=";
            out.put(event, new JSONArray().put(url + 1).put(url + 2));
        }
        return out;
    }

    synchronized long adDuration(int adId) throws JSONException {
        for (JSONObject raw : list(_data.getJSONArray("ads"))) {
            if (raw.getInt("ad_id") == adId && raw.has("duration")) {
                return raw.getLong("duration");
            }
        }
        throw BackendStub.error(404, "not_found", "Unknown ad " + adId);
    }

    synchronized void track(Map<String, String> p) throws JSONException {
        _tracking.put(new JSONObject(p).put("received_at", iso(System.currentTimeMillis())));
    }

    synchronized JSONArray trackingHits() throws JSONException {
        return new JSONArray(_tracking.toString());
    }

    //---------------------------------------------
    // Helpers

    private JSONObject episode(JSONObject raw, boolean segments) throws JSONException {
        JSONObject show = show();
        int id = raw.getInt("episode_id");
        String audio = BackendStub.BASE_URL + "/audio/" + id + ".wav";
        JSONObject out = copy(raw, "chapters", "ad_target").put("show_id", show.getInt("show_id"))
                .put("author_id", show.getInt("author_id")).put("author", show.get("author"))
                .put("show", show).put("media_url", audio);
        if (segments) {
            JSONArray list = new JSONArray();
            JSONObject target = raw.optJSONObject("ad_target");
            if (target != null) {
                list.put(new JSONObject().put("type", "audio_ad_slot").put("target", target));
            }
            list.put(new JSONObject().put("type", "episode").put("http_url", audio)
                    .put("expires_at", iso(System.currentTimeMillis() + SEGMENT_TTL_MS)));
            out.put("segments", list);
        }
        return out;
    }

    private JSONObject rawEpisode(int episodeId) throws JSONException {
        for (JSONObject e : list(_data.getJSONArray("episodes"))) {
            if (e.getInt("episode_id") == episodeId) {
                return e;
            }
        }
        throw BackendStub.error(404, "not_found", "Unknown episode " + episodeId);
    }

    /** A user; public leaves out the login fields. */
    private JSONObject user(int userId, boolean pub) throws JSONException {
        for (JSONObject u : list(_users)) {
            if (u.getInt("user_id") == userId) {
                return pub ? copy(u, "email", "password") : u;
            }
        }
        throw BackendStub.error(404, "not_found", "Unknown user " + userId);
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject u : list(_users)) {
            if (email.equalsIgnoreCase(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }

    private String random() {
        return String.format("%032x", new java.math.BigInteger(128, _random));
    }

    static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw BackendStub.error(400, "missing_parameter", "Missing parameter " + key);
        }
        return value;
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String lastSegment(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static JSONObject copy(JSONObject o, String... skip) throws JSONException {
        JSONObject out = new JSONObject();
        List<String> skipped = java.util.Arrays.asList(skip);
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (!skipped.contains(k)) {
                out.put(k, o.get(k));
            }
        }
        return out;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static String config(String xml, String name) throws IOException {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!m.find()) {
            throw new IOException("config.xml has no " + name);
        }
        return m.group(1).trim();
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return BackendStub.readAll(in);
        } finally {
            in.close();
        }
    }
}
