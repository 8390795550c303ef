package com.telmezo.data.api;

import static org.junit.Assert.assertEquals;

import com.jakewharton.disklrucache.DiskLruCache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataRepository;
import com.telmezo.data.http.HttpError;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;

/** The offline cache in the app's OkHttp client (NetworkModule); api.* names resolve to this machine. */
public class OfflineCacheInterceptorTest extends TestApp {
    private ApiClient _appApi;
    private OkHttpClient _client;

    @Before
    public void setUp() {
        _appApi = get(users, "_api");
        _client = ((OkHttpClient) get(get(_appApi, "_http"), "_client")).newBuilder().dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String host) throws UnknownHostException {
                return host.startsWith("api.") ? Collections.singletonList(InetAddress.getLoopbackAddress()) : SYSTEM.lookup(host);
            }
        }).build();
    }

    @Test
    public void aCachedApiGetAnswersWhileTheServerIsDown() {
        CustomAppConfig config = new CustomAppConfig(app).setApiBaseUrl("http://api.telmezo.test:8181");
        DataRepository api = new DataRepository(new ApiClient(config, bus, _client));
        DataRepository local = new DataRepository(_appApi);
        assertEquals(7001, api.getUserApplicationData(52443).blockingFirst().getShow().getShowId());

        backend.stop();
        try {
            assertEquals(7001, api.getUserApplicationData(52443).blockingFirst().getShow().getShowId());
            assertEquals(0, ((HttpError) local.getUserApplicationData(52443).test().errors().get(0)).getCode());
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void onlyApiGetsAreCachedAndTheyNeedNoContentType() throws Exception {
        final int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
                exchange.sendResponseHeaders(status[0], body.length); // no Content-Type
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String api = "http://api.telmezo.test:" + server.getAddress().getPort();
        String[] urls = {api + "/v2/a", api + "/v2/sync/b", api + "/v2/channels/1/items",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/d"};
        for (String url : urls) {
            assertEquals("200 " + url.substring(url.indexOf("/v2")), _call(url, "t1", false));
            assertEquals("200 " + url.substring(url.indexOf("/v2")), _call(url, "t1", true));
        }
        status[0] = 503;
        assertEquals("200 cached /v2/a", _call(urls[0], "t1", false));
        assertEquals("503 /v2/a", _call(urls[0], "t2", false)); // another user's copy is not theirs
        assertEquals("503 /v2/a", _call(urls[0], "t1", true));
        for (int i = 1; i < urls.length; i++) {
            assertEquals("503 " + urls[i].substring(urls[i].indexOf("/v2")), _call(urls[i], "t1", false));
        }
        server.stop(0);

        // The cache counts the bytes it holds (the 10 MB limit rests on it).
        File dir = new File(app.getCacheDir(), "http");
        long bytes = 0;
        for (File f : dir.listFiles()) {
            bytes += f.getName().startsWith("journal") ? 0 : f.length();
        }
        assertEquals(bytes, DiskLruCache.open(dir, 1, 2, 1 << 20).size());
    }

    /** "status body", "status cached body" when the offline cache answered. */
    private String _call(String url, String token, boolean post) throws IOException {
        Request.Builder request = new Request.Builder().url(url).header("Authorization", "Bearer " + token);
        try (Response r = _client.newCall((post ? request.post(RequestBody.create(null, "a=1")) : request).build()).execute()) {
            return r.code() + (r.header("X-Telmezo-OfflineCache-Performance") != null ? " cached " : " ") + r.body().string();
        }
    }
}
