/*
 * Wraps each HTTP call so that eligible API GET responses are saved to a disk cache and replayed
 * when the network fails or returns a 5xx status. intercept always tries the network first. On a
 * 200 it copies the body into the cache. On a server error or an IOException it looks up a stored
 * copy, keyed by method, URL and Authorization header. Each entry holds two values: index 0 is a
 * text record of the status line, content type and headers, and index 1 is the body. The writer
 * _cache and the reader _getResponseFromCache must therefore keep the same line order. If the
 * cache fails to open, it stays null and turns off both paths.
 */
package com.telmezo.data.api;

import com.jakewharton.disklrucache.DiskLruCache;
import com.telmezo.data.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.StatusLine;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineCacheInterceptor implements Interceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineCacheInterceptor.class);
    private DiskLruCache _cache;

    public OfflineCacheInterceptor(File cacheDir) {
        try {
            // Uses app version 1, two values per entry (metadata and body), and a size cap of 10 *
            // 1024 * 1024 = 10,485,760 bytes. Above that cap, DiskLruCache evicts the least
            // recently used entries.
            _cache = DiskLruCache.open(cacheDir, 1, 2, 10 * 1024 * 1024);

            LOGGER.debug("Initialized offline cache in: " + cacheDir);
        } catch (IOException e) {
            LOGGER.error("Unable to initialize offline cache: " + e.getMessage());
            _cache = null;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        // Taken before the network call, so the performance header on a cached reply also counts
        // the time of the failed attempt.
        long startTime = System.currentTimeMillis();

        try {
            // Get the response from network
            response = chain.proceed(request);

            // In case we have an internal server error, we will try to read the response from cache
            // (if there is one)
            if (_isServerError(response)) {
                if (_canReadFromCache(request)) {
                    Response responseFromCache = _getResponseFromCache(request, startTime);

                    if (responseFromCache != null) {
                        // The 5xx response is closed before it is discarded, which releases its
                        // connection.
                        response.close();
                        return responseFromCache;
                    }
                }

                // In case there is no response in the cache, we will return the original one
                return response;
            }

            // If the given request is cache-able, we will cache it
            if (_canSaveToCache(request, response)) {
                // Replaced by the rebuilt response, because copying the body consumes the original
                // one.
                response = _cache(request, response);
            }
        } catch (IOException e) {
            // In case of network issues, we will try to read the response from cache (if there is one)
            if (_canReadFromCache(request)) {
                response = _getResponseFromCache(request, startTime);
            }

            if (response == null) {
                // Rethrown only when no stored copy was found, so callers see the original network
                // error.
                throw e;
            }
        }

        return response;
    }

    /**
     * Uses the same rules as _canReadFromCache plus a 200 status, so only responses that could
     * later be served are written.
     */
    protected boolean _canSaveToCache(Request request, Response response) {
        return _cache != null
            && request.method().equals("GET")
            && request.url().host().startsWith("api.")
            && !request.url().encodedPath().startsWith("/v2/sync/")
            && !request.url().encodedPath().startsWith("/v2/channels/")
            && response.code() == 200;
    }

    protected boolean _canReadFromCache(Request request) {
        return _cache != null
            && request.method().equals("GET")
            && request.url().host().startsWith("api.")
            && !request.url().encodedPath().startsWith("/v2/sync/")
            && !request.url().encodedPath().startsWith("/v2/channels/");
    }

    protected boolean _isServerError(Response response) {
        return response.code() >= 500 && response.code() <= 599;
    }

    protected String _buildCacheKey(Request request) {
        // Including the Authorization header keeps responses for one token apart from those for
        // another. A missing header adds the text "null", so all unauthenticated calls to one URL
        // share a single key.
        return MD5Util.generateHash("method|" + request.method() + "|url|" + request.url() + "|auth|" + request.header("Authorization"));
    }

    /**
     * Save a request-response to cache.
     */
    protected Response _cache(Request request, Response response) throws IOException {
        Headers headers = response.headers();
        // Reads the whole body into memory as a string, so a large body is held in full.
        String body = response.body().string(); // Need to clone this because it can't be read more than once

        // Rebuild the response, otherwise the reading of this one has already consumed it
        Response clearResponse = response.newBuilder()
            .body(ResponseBody.create(response.body().contentType(), body))
            .build();

        String key = _buildCacheKey(request);

        DiskLruCache.Editor editor = null;
        BufferedSink sink = null;

        try {
            // DiskLruCache returns null while another edit of the same key is open. In that case
            // the rebuilt response is returned without being cached.
            editor = _cache.edit(key);

            if (editor == null) {
                return clearResponse;
            }

            sink = Okio.buffer(Okio.sink(editor.newOutputStream(0)));

            // The record layout is: status line, content type, header count, then one "name:
            // value" line per header, each ending in '\n'. _getResponseFromCache reads these back
            // in exactly this order.
            sink.writeUtf8(new StatusLine(response.protocol(), response.code(), response.message()).toString());
            sink.writeByte('\n');
            // A 200 without Content-Type is stored with an empty line, read back as no type.
            MediaType contentType = response.body().contentType();
            sink.writeUtf8(contentType != null ? contentType.toString() : "");
            sink.writeByte('\n');
            sink.writeDecimalLong(headers.size());
            sink.writeByte('\n');

            for (int j = 0, size = headers.size(); j < size; j++) {
                sink.writeUtf8(headers.name(j));
                sink.writeUtf8(": ");
                sink.writeUtf8(headers.value(j));
                sink.writeByte('\n');
            }

            editor.set(1, body);

            // Flushed before the commit, so the cache records the entry's real length.
            sink.close();
            editor.commit();
        } catch (IOException e) {
            LOGGER.warn(String.format("HTTP[%s] Unable to save to offline cache: %s", request.tag(), e.getMessage()));

            if (editor != null) {
                // Aborting throws away the partly written entry, so a half-written record is never
                // read later.
                editor.abort();
            }
        } finally {
            try {
                if (sink != null) {
                    // Covers the paths where writing failed before the close inside the try was
                    // reached.
                    sink.close();
                }
            } catch (IOException ignored) {
            }
        }

        return clearResponse;
    }

    protected Response _getResponseFromCache(Request request, long timeStart) {
        String key = _buildCacheKey(request);
        DiskLruCache.Snapshot snapshot = null;
        BufferedSource source = null;

        try {
            snapshot = _cache.get(key);

            if (snapshot == null) {
                return null;
            }

            source = Okio.buffer(Okio.source(snapshot.getInputStream(0)));

            Response.Builder responseBuilder = new Response.Builder()
                .request(request);

            // A malformed first line makes StatusLine.parse throw ProtocolException, an
            // IOException, which lands in the warn branch.
            StatusLine statusLine = StatusLine.parse(source.readUtf8LineStrict());

            responseBuilder
                .code(statusLine.code)
                .protocol(statusLine.protocol)
                .message(statusLine.message);

            String contentType = source.readUtf8LineStrict();
            Headers.Builder headersBuilder = new Headers.Builder();
            // readDecimalLong stops before the newline, so the next read throws away the rest of
            // the count line.
            int headerCount = (int) source.readDecimalLong();
            source.readUtf8LineStrict();

            for (int j = 0; j < headerCount; j++) {
                headersBuilder.add(source.readUtf8LineStrict());
            }

            responseBuilder.headers(headersBuilder.build());
            // Elapsed milliseconds since intercept started. For example, 2300 if the network
            // failed after 2200 ms and the lookup took 100 ms.
            responseBuilder.addHeader("X-Telmezo-OfflineCache-Performance", "" + (System.currentTimeMillis() - timeStart));

            responseBuilder.body(ResponseBody.create(MediaType.parse(contentType), snapshot.getString(1)));

            return responseBuilder.build();
        } catch (InterruptedIOException e) {
            // Interrupted: give up silently
        } catch (IOException e) {
            LOGGER.warn(String.format("API [%s] Unable to read response from cache: %s", request.tag(), e.getMessage()));
        } catch (Exception e) {
            LOGGER.error(String.format("API [%s] Unable to read response from cache: %s", request.tag(), e.getMessage()));
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException ignored) {
            }

            // Closing the snapshot releases the entry's open files even when parsing failed.
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return null;
    }
}
