/* Backend stand-in for the app's API, ads and media servers: one HTTP server on localhost:8181 that
 * serves the routes the app calls, computed from stubs/server/backend-data.json plus what clients
 * sent since start (see shared/DESIGN.md). Run from the project root. */
package com.telmezo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendStub implements HttpHandler {
    public static final int PORT = 8181;
    public static final String BASE_URL = "http://localhost:" + PORT;
    private static final int DEFAULT_LIMIT = 20;
    private static final String STOP_KEY = "com.telmezo.backend.stop";
    private static BackendStub INSTANCE;

    private volatile Store _store;
    private volatile Chat _chat;
    private HttpServer _server;
    private ExecutorService _executor;
    private volatile boolean _adsDown;

    private BackendStub() {
        reset();
    }

    /** Starts the stand-in once per JVM (again after stop(), with the data it had) and returns it. */
    public static synchronized BackendStub start() {
        if (INSTANCE == null) {
            INSTANCE = new BackendStub();
        }
        INSTANCE.listen();
        Realtime.start();
        return INSTANCE;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on " + BASE_URL);
        new CountDownLatch(1).await();
    }

    /** Takes the server down (connections refused) until the next start(). */
    public synchronized void stop() {
        System.getProperties().remove(STOP_KEY);
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    //---------------------------------------------
    // What clients sent, for tests

    /** Forgets what clients sent: back to the data file's state, ads server up. */
    public synchronized void reset() {
        _store = new Store(new File("stubs/server/backend-data.json"), new File("src/main/res/values/config.xml"));
        _chat = new Chat(_store);
        _adsDown = false;
    }

    /** What was posted to /v2/statistics/{kind} ("plays" or "stops"), oldest first. */
    public JSONArray statistics(String kind) throws JSONException {
        return _store.statistics(kind);
    }

    /** The user's play of the episode ({"episode_id", "created_at", "last_position"}), null if none. */
    public JSONObject play(int userId, int episodeId) throws JSONException {
        return _store.play(userId, episodeId);
    }

    /** Posts a chat message as the user, the way POST episode_messages does (and errors likewise). */
    public JSONObject postMessage(int userId, int episodeId, String text) throws JSONException {
        return _chat.post(userId, episodeId, text);
    }

    /** The user blocks (or unblocks) another, as PUT blocked_user does (errors likewise). */
    public void block(int userId, int blockedId, boolean blocked) throws JSONException {
        _chat.block(userId, blockedId, blocked);
    }

    /** Whether the user likes the episode (what like_episode PUT/DELETE left). */
    public boolean liked(int userId, int episodeId) {
        return _store.liked(userId, episodeId);
    }

    /** Makes a bearer token unknown, as when the user's session ends elsewhere. */
    public void revokeToken(String accessToken) {
        _store.revoke(accessToken);
    }

    /** The ad tracking URLs hit ({"ad_id", "event", "tracker", "received_at"}), oldest first. */
    public JSONArray trackingHits() throws JSONException {
        return _store.trackingHits();
    }

    /** While down, the ads server (/v3, /ads) answers 503. */
    public void adsDown(boolean down) {
        _adsDown = down;
    }

    //---------------------------------------------
    // HTTP

    private synchronized void listen() {
        if (_server != null) {
            return;
        }
        takePort(STOP_KEY, new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        try {
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", this);
            _executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-stub");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(_executor);
            // Started from a daemon thread so that the server's dispatcher thread, which inherits it,
            // never keeps a JVM (tests, exec:java) alive.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            _server = server;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Backend stand-in cannot listen on port " + PORT, e);
        }
    }

    /**
     * Robolectric loads the stand-in's classes once per sandbox, so another copy in this JVM may hold
     * the port: it is stopped through the Runnable it left in the system properties under the key,
     * and this copy's stop is left there instead.
     */
    static void takePort(String key, Runnable stop) {
        Object previous = System.getProperties().get(key);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        System.getProperties().put(key, stop);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(new Req(exchange));
        } catch (ApiError e) {
            reply = errorReply(e._status, e._code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = errorReply(500, "server_error", String.valueOf(e));
        }
        if (reply._location != null) {
            exchange.getResponseHeaders().set("Location", reply._location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply._type);
        exchange.sendResponseHeaders(reply._status, reply._body.length == 0 ? -1 : reply._body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply._body);
        out.close();
    }

    private Reply route(Req r) throws Exception {
        Store s = _store;
        boolean segments = "episode_segments".equals(r._params.get("export"));
        if (r.is("GET", "audio/*") && r.var(0).endsWith(".wav")) {
            long duration = s.duration(id(r.var(0).replace(".wav", "")));
            return new Reply(200, "audio/wav", Media.wav(duration));
        }
        if (r.is("GET", "images/*") && r.var(0).matches("[\\w-]+\\.png")) {
            return new Reply(200, "image/png", Media.png(r.var(0)));
        }
        if (r.is("POST", "oauth2/token")) {
            return json(s.token(r._params));
        }
        if (r.is("GET", "v2/me")) {
            return json(new JSONObject().put("user", s.me(user(r))));
        }
        if (r.is("GET", "v2/auth/sso")) {
            String url = s.ssoUrl(Store.need(r._params, "url"), user(r));
            return json(new JSONObject().put("sso", new JSONObject().put("login_url", url)));
        }
        if (r.is("GET", "v2/store/applications/*/data")) {
            return json(new JSONObject().put("data", s.applicationData(id(r.var(0)))));
        }
        if (r.is("GET", "v2/shows/*/episodes")) {
            String sort = r._params.get("sort");
            if (sort != null && !sort.equals("newest") && !sort.equals("oldest")) {
                throw error(400, "invalid_parameter", "sort must be newest or oldest");
            }
            String sorting = sort != null ? sort : s.show().optString("episodes_sorting", "newest");
            return page(r, s.showEpisodes(id(r.var(0)), !"oldest".equals(sorting), segments));
        }
        if (r.is("GET", "v2/episodes/*/chapters")) {
            return page(r, s.chapters(id(r.var(0))));
        }
        if (r.is("GET", "v2/episodes/*/likes")) {
            String userId = r._params.get("user_id");
            return page(r, s.episodeLikes(id(r.var(0)), userId == null ? null : id(userId)));
        }
        if (r.is("GET", "v2/episodes/*/messages")) {
            return page(r, _chat.messages(id(r.var(0))));
        }
        if (r.is("POST", "v2/episodes/*/messages")) {
            int userId = user(r);
            return json(new JSONObject().put("message", _chat.post(userId, id(r.var(0)), Store.need(r._params, "text"))));
        }
        if (r.is("PUT", "v2/users/*/blocks/*")) {
            _chat.block(self(r, r.var(0)), id(r.var(1)), true);
            return json(new JSONObject());
        }
        if (r.is("GET", "v2/episodes/*/play")) {
            int episodeId = id(r.var(0));
            s.duration(episodeId);
            return new Reply(302, "text/plain", new byte[0]).location(BASE_URL + "/audio/" + episodeId + ".wav");
        }
        if (r.is("GET", "v2/episodes/*")) {
            return json(new JSONObject().put("episode", s.episode(id(r.var(0)), segments)));
        }
        if (r.is("GET", "v2/episodes/*/*")) {
            return json(new JSONObject().put("episode", s.episode(r.var(0), r.var(1), segments)));
        }
        if (r.is("GET", "v2/sync/users/*/plays")) {
            int userId = self(r, r.var(0));
            return json(new JSONObject().put("sync", s.syncPlays(userId, revision(r))));
        }
        if (r.is("PUT", "v2/users/*/plays/*")) {
            int userId = self(r, r.var(0));
            String playedAt = Store.need(r._params, "played_at");
            if (!playedAt.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
                throw error(400, "invalid_parameter", "played_at must be an ISO-8601 UTC date");
            }
            long position = number(Store.need(r._params, "last_position"));
            return json(new JSONObject().put("play", s.putPlay(userId, id(r.var(1)), playedAt, position)));
        }
        if (r.is("GET", "v2/sync/users/*/likes")) {
            return json(new JSONObject().put("sync", s.syncLikes(self(r, r.var(0)), revision(r))));
        }
        if (r.is("PUT DELETE", "v2/users/*/likes/*")) {
            s.putLike(self(r, r.var(0)), id(r.var(1)), "PUT".equals(r._method));
            return json(new JSONObject());
        }
        if (r.is("GET", "v2/sync/channels")) {
            return json(new JSONObject().put("sync", s.syncChannels(revision(r))));
        }
        if (r.is("GET", "v2/channels/*/items")) {
            return page(r, s.channelItems(id(r.var(0)), segments));
        }
        if (r.is("POST", "v2/statistics/plays") || r.is("POST", "v2/statistics/stops")) {
            Map<String, String> params = new HashMap<>(r._params);
            params.remove("nonce");
            s.statistic(r._segs[2], params, s.tokenUser(r.bearer()));
            return json(new JSONObject());
        }
        // The web pages of the accept-terms flow: SSO link -> terms page -> accept -> done page
        if (r.is("GET", "www/sso")) {
            String sso = Store.need(r._params, "token");
            String target = Store.need(r._params, "redirect");
            s.ssoUser(sso);
            return new Reply(302, "text/plain", new byte[0]).location(target + (target.contains("?") ? "&" : "?") + "sso=" + sso);
        }
        if (r.is("GET", "www/terms/accept")) {
            String sso = Store.need(r._params, "sso");
            s.ssoUser(sso);
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>Updated terms</h1><form method=\"post\" action=\"accept\">"
                    + "<input type=\"hidden\" name=\"sso\" value=\"" + sso + "\"><button>Accept</button></form></body></html>").getBytes(UTF8));
        }
        if (r.is("POST", "www/terms/accept")) {
            return new Reply(302, "text/plain", new byte[0]).location(s.acceptTerms(Store.need(r._params, "sso")));
        }
        if (r.is("GET", "www/terms/accepted")) {
            return new Reply(200, "text/html; charset=utf-8", "<html><body><h1>Thank you</h1></body></html>".getBytes(UTF8));
        }
        // The ads server: config, the ads for a slot's target, their audio and tracking
        if (_adsDown && (r._segs[0].equals("v3") || r._segs[0].equals("ads"))) {
            throw error(503, "unavailable", "Ads server unavailable");
        }
        if (r.is("GET", "v3/config")) {
            return json(new JSONObject().put("config", s.adConfig()));
        }
        if (r.is("GET", "v3/ads/listen")) {
            return json(new JSONObject().put("ads", s.ads(r._params)));
        }
        if (r.is("GET", "v3/track")) {
            s.track(r._params);
            return json(new JSONObject());
        }
        if (r.is("GET", "ads/audio/*") && r.var(0).endsWith(".wav")) {
            return new Reply(200, "audio/wav", Media.wav(s.adDuration(id(r.var(0).replace(".wav", "")))));
        }
        throw error(404, "not_found", "No route " + r._method + " /" + String.join("/", r._segs));
    }

    /** The user of the request's bearer token; 401 when absent or unknown. */
    private int user(Req r) {
        Integer userId = _store.tokenUser(r.bearer());
        if (userId == null) {
            throw error(401, "invalid_token", "Missing or invalid access token");
        }
        return userId;
    }

    /** Like user(), and 403 unless the path's user id is that user. */
    private int self(Req r, String pathUserId) {
        int userId = user(r);
        if (id(pathUserId) != userId) {
            throw error(403, "forbidden", "Not allowed for another user");
        }
        return userId;
    }

    private static long revision(Req r) {
        String revision = r._params.get("revision");
        return revision == null ? 0 : number(revision);
    }

    private static Reply page(Req r, List<JSONObject> all) throws JSONException {
        String offset = r._params.get("offset");
        String limit = r._params.get("limit");
        int from = offset == null ? 0 : (int) number(offset);
        int count = limit == null ? DEFAULT_LIMIT : (int) number(limit);
        if (from < 0 || count <= 0) {
            throw error(400, "invalid_parameter", "Invalid offset or limit");
        }
        JSONArray items = new JSONArray();
        for (int i = from; i < all.size() && i < from + count; i++) {
            items.put(all.get(i));
        }
        return json(new JSONObject().put("items", items).put("has_more", from + count < all.size()));
    }

    private static int id(String segment) {
        if (!segment.matches("\\d{1,9}")) {
            throw error(404, "not_found", "Unknown id " + segment);
        }
        return Integer.parseInt(segment);
    }

    static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw error(400, "invalid_parameter", "Not a number: " + value);
        }
    }

    static ApiError error(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    private static Reply json(JSONObject body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(UTF8));
    }

    private static Reply errorReply(int status, String code, String message) {
        try {
            return new Reply(status, "application/json; charset=utf-8",
                    new JSONObject().put("error", code).put("message", message).toString().getBytes(UTF8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    static final class ApiError extends RuntimeException {
        final int _status;
        final String _code;

        ApiError(int status, String code, String message) {
            super(message);
            _status = status;
            _code = code;
        }
    }

    private static final class Reply {
        final int _status;
        final String _type;
        final byte[] _body;
        String _location;

        Reply(int status, String type, byte[] body) {
            _status = status;
            _type = type;
            _body = body;
        }

        Reply location(String url) {
            _location = url;
            return this;
        }
    }

    /** A request: method, path segments, query and form parameters, bearer token. */
    private static final class Req {
        final String _method;
        final String[] _segs;
        final Map<String, String> _params = new HashMap<>();
        final String _auth;
        private final List<String> _vars = new ArrayList<>();

        Req(HttpExchange exchange) throws IOException {
            _method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            _segs = path.split("/");
            for (int i = 0; i < _segs.length; i++) {
                _segs[i] = URLDecoder.decode(_segs[i], "UTF-8");
            }
            form(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"GET".equals(_method) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                form(readAll(exchange.getRequestBody()));
            }
            _auth = exchange.getRequestHeaders().getFirst("Authorization");
        }

        private void form(String encoded) throws IOException {
            if (encoded == null) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    _params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        /** Matches one of the space-separated methods and a path whose "*" segments become vars. */
        boolean is(String methods, String pattern) {
            String[] p = pattern.split("/");
            if (!(" " + methods + " ").contains(" " + _method + " ") || p.length != _segs.length) {
                return false;
            }
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    vars.add(_segs[i]);
                } else if (!p[i].equals(_segs[i])) {
                    return false;
                }
            }
            _vars.clear();
            _vars.addAll(vars);
            return true;
        }

        String var(int i) {
            return _vars.get(i);
        }

        String bearer() {
            return _auth != null && _auth.regionMatches(true, 0, "Bearer ", 0, 7) ? _auth.substring(7).trim() : null;
        }
    }
}
