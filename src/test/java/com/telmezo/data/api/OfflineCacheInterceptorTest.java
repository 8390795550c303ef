/*
 * Checks that the app's HTTP client answers from its offline cache when the network or backend is
 * gone, and only for the requests that cache is meant to keep. One test loads the main episode
 * list online, then cuts the network, stops the backend and restarts the app, so the list can only
 * be rebuilt from cached responses. The other test sends requests through the app's own client to
 * a local HTTP server, switching its status from 200 to 503 to tell cached answers from live ones.
 * It then compares the cache directory's byte count with what the cache journal reports.
 */
package com.telmezo.data.api;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.prod.app_52443.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;

/** The offline cache in the app's OkHttp client (NetworkModule), on the API setting's api.* host. */
public class OfflineCacheInterceptorTest extends TestApp {
    /**
     * The app's own client, so requests below pass through the same interceptors and cache
     * directory the app uses.
     */
    private OkHttpClient _client;

    @Before
    public void setUp() {
        // Walks from the users object through _api and _http to the client before each test.
        _client = get(get(get(users, "_api"), "_http"), "_client");
    }

    @Test
    public void theEpisodeListLoadedOnlineShowsFromTheCacheOffline() throws Exception {
        assertEquals(20, ((RecyclerView) openMain().findViewById(R.id.list)).getAdapter().getItemCount());

        setNetwork(false, false);
        backend.stop();
        // The backend is started again in finally so a failed assertion does not leave it stopped
        // for later tests.
        try {
            // Restarting drops in-memory state, so the list counted next can only come from the
            // disk cache.
            restart();
            // The first page's 20 episodes and no status row (an error row would make 21)
            assertEquals(20, ((RecyclerView) openMain().findViewById(R.id.list)).getAdapter().getItemCount());
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void onlyApiGetsAreCachedAndTheyNeedNoContentType() throws Exception {
        // A one-element array lets the handler read the status the test changes later.
        final int[] status = {200};
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Each body is the request path, so a result string shows which path answered.
                byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
                exchange.sendResponseHeaders(status[0], body.length); // no Content-Type
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String api = "http://api.localhost:" + server.getAddress().getPort();
        String[] urls = {api + "/v2/a", api + "/v2/sync/b", api + "/v2/channels/1/items",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/d"};
        // Each URL is fetched once by GET and once by POST while the server answers 200, so the
        // cache can store any of them.
        for (String url : urls) {
            assertEquals("200 " + url.substring(url.indexOf("/v2")), _call(url, "t1", false));
            assertEquals("200 " + url.substring(url.indexOf("/v2")), _call(url, "t1", true));
        }
        // From here the server fails, so only a cached copy can still yield 200, and _call marks
        // it with cached.
        status[0] = 503;
        assertEquals("200 cached /v2/a", _call(urls[0], "t1", false));
        assertEquals("503 /v2/a", _call(urls[0], "t2", false)); // another user's copy is not theirs
        // A POST is not answered from the cache, even for a path whose GET was cached.
        assertEquals("503 /v2/a", _call(urls[0], "t1", true));
        for (int i = 1; i < urls.length; i++) {
            assertEquals("503 " + urls[i].substring(urls[i].indexOf("/v2")), _call(urls[i], "t1", false));
        }
        server.stop(0);

        // The cache counts the bytes it holds (the 10 MB limit rests on it).
        File dir = new File(app.getCacheDir(), "http");
        long bytes = 0;
        // Files whose names start with journal hold the cache's bookkeeping rather than entries,
        // so they are left out of the sum.
        for (File f : dir.listFiles()) {
            bytes += f.getName().startsWith("journal") ? 0 : f.length();
        }
        // Opening the directory as a DiskLruCache with two values per entry reads the journal, and
        // its size() must equal the summed entry files.
        assertEquals(bytes, DiskLruCache.open(dir, 1, 2, 1 << 20).size());
    }

    /** "status body", "status cached body" when the offline cache answered. */
    private String _call(String url, String token, boolean post) throws IOException {
        // Example: _call(api + "/v2/a", "t1", false) returns "200 /v2/a" when the server answers
        // and "200 cached /v2/a" when the cache does; the token goes into a Bearer Authorization
        // header.
        Request.Builder request = new Request.Builder().url(url).header("Authorization", "Bearer " + token);
        // A POST carries the body a=1 with no media type; try-with-resources closes the response
        // after its body is read.
        try (Response r = _client.newCall((post ? request.post(RequestBody.create(null, "a=1")) : request).build()).execute()) {
            return r.code() + (r.header("X-Telmezo-OfflineCache-Performance") != null ? " cached " : " ") + r.body().string();
        }
    }
}
