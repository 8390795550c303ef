/*
 * Runs HttpClient against a local JDK HTTP server whose answer depends on the path: /ok gives 200
 * with the query string in a JSON value, /missing gives 404, and any other path gives 503, each
 * with an X-Test header. A success result is whatever the request's parser returns from the
 * headers and body. A non-2xx status comes out as an HttpError, built by the request's error
 * parser when one is given. A refused connection comes out as an HttpError with code 0. Each test
 * gets a new server on a free port and a client whose routing turns a route name into a URL on
 * that server.
 */
package com.telmezo.data.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HttpClient's status mapping against a local server: 2xx through the parser, other statuses and
 * network failures as HttpError.
 */
public class HttpClientTest {

    private HttpServer _server;
    private HttpClient _client;

    @Before
    public void setUp() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Example: /ok gives 200, /missing gives 404, and /down or any other path gives
                // 503.
                int status = path.equals("/ok") ? 200 : path.equals("/missing") ? 404 : 503;
                // The success body echoes the query string, which lets the test see the URL
                // parameters the routing built.
                byte[] body = (status == 200 ? "{\"value\": \"" + exchange.getRequestURI().getQuery() + "\"}"
                        : "{\"error\": \"x\", \"message\": \"Failed " + status + "\"}").getBytes("UTF-8");
                exchange.getResponseHeaders().add("X-Test", "yes");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        _server.start();
        _client = _client(_server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void successBodyGoesThroughParser() {
        Observable<String> result = _client.request(_builder("ok").urlParams(java.util.Collections.singletonMap("q", "a b")));
        // Route ok with q set to "a b" gives a value of q=a b, and the parser appends the X-Test
        // header: q=a b|yes.
        assertEquals("q=a b|yes", result.blockingFirst());
    }

    @Test
    public void errorStatusBecomesHttpError() {
        HttpError missing = _error(_client.request(_builder("missing").errorParser(new HttpErrorParser() {
            @Override
            public HttpError parse(int code, String body) {
                // Keeps the body from Failed onward, so the message shows that this parser, not a
                // default one, built the error.
                return new HttpError(code, body.substring(body.indexOf("Failed")));
            }
        })));
        assertEquals(404, missing.getCode());
        // The body is {"error": "x", "message": "Failed 404"}, so the substring runs to its end,
        // closing quote and brace included.
        assertEquals("Failed 404\"}", missing.getMessage());
        assertTrue(!missing.isServerError());

        // No error parser is given here, yet the 503 still arrives as an HttpError with that
        // status and counts as a server error.
        HttpError server = _error(_client.request(_builder("down").method("POST")));
        assertEquals(503, server.getCode());
        assertTrue(server.isServerError());
    }

    @Test
    public void connectionFailureIsCodeZero() {
        int port = _server.getAddress().getPort();
        // With the server stopped nothing listens on the port, so the connection fails before any
        // status arrives.
        _server.stop(0);
        assertEquals(0, _error(_client(port).request(_builder("ok"))).getCode());
    }

    private static HttpClient _client(final int port) {
        return new HttpClient(new OkHttpClient(), new HttpRouting() {
            @Override
            public String route(String name, Map<String, String> params) {
                // Route names become paths on the local server, with params added by
                // UrlUtil.buildUrl.
                return com.telmezo.data.util.UrlUtil.buildUrl("http://127.0.0.1:" + port + "/" + name, params);
            }
        }, "Test");
    }

    private static HttpClient.RequestBuilder<String> _builder(String route) {
        return new HttpClient.RequestBuilder<String>().method("GET").route(route).parser(new HttpResponseParser<String>() {
            @Override
            public String parse(Headers headers, String body) throws org.json.JSONException {
                return new JSONObject(body).getString("value") + "|" + headers.get("X-Test");
            }
        });
    }

    private static HttpError _error(Observable<?> observable) {
        // test() subscribes a TestObserver, and the first error it recorded is cast to HttpError,
        // so any other error type fails the test.
        return (HttpError) observable.test().errors().get(0);
    }
}
