/*
 * Turns the settings collected in a RequestBuilder into an OkHttp request and wraps its blocking
 * execution in an RxJava Observable. request() first resolves the URL, then builds a body for POST
 * or PUT, adds headers and runs the hook's pre-execute step, all at call time. The returned
 * Observable is cold: each subscription tags, executes and parses the request. A success goes
 * through the response parser. HTTP error codes and exceptions become errors, and the hook is told
 * about each HttpError before it is emitted.
 */
package com.telmezo.data.http;

import com.telmezo.data.util.MD5Util;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.StringUtil;
import com.telmezo.data.util.UrlUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state in its final fields, so one instance can serve many requests;
 * everything specific to a call comes from the RequestBuilder.
 */
public class HttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Content type given to every file part of a multipart body.
     */
    private static final MediaType MEDIA_TYPE_GENERIC = MediaType.parse("application/octet-stream");

    /**
     * The HTTP client.
     */
    private final OkHttpClient _client;

    /**
     * The service routing configuration.
     */
    private final HttpRouting _routing;

    /**
     * Default HTTP User Agent
     */
    private final String _userAgent;

    /**
     * Constructor.
     */
    public HttpClient(OkHttpClient client, HttpRouting routing, String userAgent) {
        _client = client;
        _routing = routing;
        _userAgent = userAgent;
    }

    /**
     * Execute an HTTP request.
     */
    public <T> Observable<T> request(final HttpClient.RequestBuilder<T> builder) {
        // Build the request URL
        String url;

        // Any route starting with "http", which includes "https", is treated as absolute and
        // passed to UrlUtil with the URL params. Anything else is resolved by HttpRouting.
        if (builder._route.startsWith("http")) {
            // Absolute URL
            url = UrlUtil.buildUrl(builder._route, builder._urlParams);
        } else {
            // Routable URL
            url = _routing.route(builder._route, builder._urlParams);
        }

        // A null URL fails the Observable at once, before any body is built or the pre-execute
        // hook runs.
        if (url == null) {
            return Observable.error(new Throwable("Unable to build url for route: " + builder._route));
        }

        // Build the request body
        RequestBody requestBody = null;

        // Only POST and PUT get a body; other methods pass null to Request.Builder.method.
        if (builder._method.equals("POST") || builder._method.equals("PUT")) {
            // An explicit body wins, and bodyParams are then ignored.
            if (builder._body != null) {
                requestBody = builder._body;
            } else {

                // OkHttp rejects POST or PUT with a null body, so a single nonce=nonce pair
                // guarantees a form body. The default is written back into the builder and stays
                // for later calls.
                if (builder._bodyParams == null) {
                    builder._bodyParams = ObjectUtil.mapStrings("nonce", "nonce");
                }

                // One file reference among the params is enough to switch the whole body to
                // multipart.
                if (_isMultipart(builder._bodyParams)) {
                    // Multipart request
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                    multipartBuilder.setType(MultipartBody.FORM);

                    for (Map.Entry<String, String> entry : builder._bodyParams.entrySet()) {
                        // A value that is "@" followed by the path of an existing file is uploaded
                        // as a file. For example, "@/tmp/a.jpg" sends /tmp/a.jpg with
                        // filename="a.jpg".
                        if (_isFile(entry.getValue())) {
                            final File file = _getFile(entry.getValue());
                            multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\""), RequestBody.create(MEDIA_TYPE_GENERIC, file));
                        } else {
                            // This branch also covers an "@" value whose file does not exist,
                            // which is sent as the literal string.
                            multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""), RequestBody.create(null, entry.getValue()));
                        }
                    }

                    requestBody = multipartBuilder.build();
                } else {
                    // Generic request
                    FormBody.Builder formBuilder = new FormBody.Builder();

                    for (Map.Entry<String, String> entry : builder._bodyParams.entrySet()) {
                        formBuilder.add(entry.getKey(), entry.getValue());
                    }

                    requestBody = formBuilder.build();
                }
            }

            // Wrapping happens after the body is chosen, so progress is reported for explicit,
            // multipart and form bodies alike.
            if (builder._uploadProgress != null) {
                requestBody = new HttpProgressRequestBody(requestBody, builder._uploadProgress);
            }
        }

        // Build the request
        final Request.Builder requestBuilder = new Request.Builder()
                .method(builder._method, requestBody)
                .url(url);

        if (_userAgent != null) {
            // addHeader appends rather than replaces, so a User-Agent in the builder's headers is
            // sent alongside this one.
            requestBuilder.addHeader("User-Agent", StringUtil.toAscii(_userAgent));
        }

        if (builder._headers != null) {
            for (Map.Entry<String, String> entry : builder._headers.entrySet()) {
                requestBuilder.addHeader(StringUtil.toAscii(entry.getKey()), StringUtil.toAscii(entry.getValue()));
            }
        }

        // Notify the pre-execute hook
        if (builder._hook != null) {
            // Runs once per request() call, not per subscription. Whatever it changes on the
            // Request.Builder applies to every later subscription.
            builder._hook.onPreExecute(requestBuilder);
        }

        // Execute the request
        return Observable.create(new ObservableOnSubscribe<T>() {

            // Called on the subscribing thread for each subscriber, so every subscription performs
            // a separate blocking HTTP call.
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                // Shorten the hash to 7 characters for a more readable logging format
                String requestId = MD5Util.generateHash((Math.random() * 10000) + "_" + System.currentTimeMillis()).substring(0, 7);

                // Each subscription sets its own tag on the shared builder before building; the
                // tag identifies this call in the log lines below.
                Request request = requestBuilder
                        .tag(requestId).build();

                // Build the call to execute the request
                final Call call = _client.newCall(request);

                // Declared outside the try so the JSON handler can log the raw body.
                Object data = null;
                String body = null;

                try {
                    // Allow the chain to stop the http request
                    emitter.setDisposable(new Disposable() {
                        @Override
                        public void dispose() {
                            // Cancelling makes a pending execute() throw an IOException, which the
                            // "Canceled" branch below turns into a plain completion.
                            call.cancel();
                        }

                        @Override
                        public boolean isDisposed() {
                            return call.isCanceled();
                        }
                    });

                    // Block the thread waiting for the response
                    Response response = call.execute();
                    final int code = response.code();

                    // The body is read fully into memory before any status check, so error parsers
                    // also see it.
                    body = response.body().string();

                    // Codes 200 to 399 count as success; for example, a 304 that reaches here is
                    // parsed like a 200.
                    if (code >= 200 && code < 400) {
                        // Handle success
                        if (builder._parser != null) {
                            data = builder._parser.parse(response.headers(), body);
                        }

                        // With no parser, or a parser that returns null, the stream completes
                        // without emitting any item.
                        if (data != null) {
                            emitter.onNext((T) data);
                        }

                        emitter.onComplete();
                    } else {
                        // Handle error
                        HttpError error;

                        // Parse the error
                        if (builder._errorParser != null) {
                            error = builder._errorParser.parse(code, body);
                        } else {
                            error = new HttpError(code);
                        }

                        // Notify the error hook
                        if (builder._hook != null) {
                            builder._hook.onHttpError(error);
                        }

                        emitter.onError(error);
                    }
                } catch (InterruptedIOException e) {
                    // InterruptedIOException is a subclass of IOException, so it has to be caught
                    // first. It is forwarded as is, with no HttpError mapping and no hook call.
                    emitter.onError(e);
                } catch (IOException e) {
                    // Matched by exact message text; a cancelled call ends quietly rather than as
                    // an error.
                    if ("Canceled".equals(e.getMessage())) {
                        emitter.onComplete();
                    } else {
                        LOGGER.error("HTTP[" + request.tag() + "] " + request.method() + " " + request.url() + " I/O exception. Message: " + e.getMessage());

                        // Code 0 marks failures that never produced an HTTP response.
                        HttpError error = new HttpError(0, "Network error");

                        // Notify the error hook
                        if (builder._hook != null) {
                            builder._hook.onHttpError(error);
                        }

                        emitter.onError(error);
                    }
                } catch (JSONException e) {
                    // A JSONException thrown by either parser is reported as 500, and the raw body
                    // is logged for diagnosis.
                    LOGGER.error("HTTP[" + request.tag() + "] " + request.method() + " " + request.url() + " JSON exception. Message: " + e.getMessage() + ", body: " + body);

                    HttpError error = new HttpError(500, "Unable to parse HTTP response");

                    // Notify the error hook
                    if (builder._hook != null) {
                        builder._hook.onHttpError(error);
                    }

                    emitter.onError(error);
                } catch (Exception e) {
                    // This is the only branch that logs the stack trace; every other unexpected
                    // failure is reported as 400.
                    LOGGER.error("HTTP[" + request.tag() + "] " + request.method() + " " + request.url() + " Unknown exception. Message: " + e.getMessage(), e);

                    HttpError error = new HttpError(400, "An unexpected error occurred while handling your request");

                    // Notify the error hook
                    if (builder._hook != null) {
                        builder._hook.onHttpError(error);
                    }

                    emitter.onError(error);

                }
            }

        });

    }

    /**
     * Iterate all request parameters to detect if the request is a multipart request (in case
     * one of the params has a value which is a file)
     */
    private boolean _isMultipart(Map<String, String> params) {
        for (String value : params.values()) {
            if (_isFile(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method verify that the request param value is for a file existing on the file system.
     */
    private boolean _isFile(String value) {
        // The "@" check comes first, so the file system is touched only for prefixed values.
        return value.startsWith("@") && _getFile(value).exists();
    }

    /**
     * Returns the file object for a given file reference.
     */
    private File _getFile(String value) {
        // Drops the leading "@"; for example, "@/sdcard/x.png" becomes /sdcard/x.png, and a
        // relative path resolves against the process working directory.
        return new File(value.substring(1));
    }

    /**
     * Class used to build http requests.
     */
    public static class RequestBuilder<T> {

        /**
         * Required: request() calls equals on it.
         */
        private String _method;

        /**
         * Required: request() calls startsWith on it.
         */
        private String _route;

        private Map<String, String> _urlParams;

        private RequestBody _body;

        /**
         * May be replaced by the nonce default inside request().
         */
        private Map<String, String> _bodyParams;

        private HttpResponseParser<T> _parser;

        private HttpErrorParser _errorParser;

        private Map<String, String> _headers;

        private HttpRequestHook _hook;

        /**
         * Used only for POST and PUT, the only methods given a body.
         */
        private Consumer<HttpUploadProgress> _uploadProgress;

        public RequestBuilder<T> method(String method) {
            _method = method;
            return this;
        }

        public RequestBuilder<T> route(String route) {
            _route = route;
            return this;
        }

        public RequestBuilder<T> urlParams(Map<String, String> urlParams) {
            _urlParams = urlParams;
            return this;
        }

        public RequestBuilder<T> bodyParams(Map<String, String> bodyParams) {
            _bodyParams = bodyParams;
            return this;
        }

        public RequestBuilder<T> body(RequestBody body) {
            _body = body;
            return this;
        }

        public RequestBuilder<T> parser(HttpResponseParser<T> parser) {
            _parser = parser;
            return this;
        }

        public RequestBuilder<T> errorParser(HttpErrorParser parser) {
            _errorParser = parser;
            return this;
        }

        public RequestBuilder<T> headers(Map<String, String> headers) {
            _headers = headers;
            return this;
        }

        public RequestBuilder<T> uploadProgress(Consumer<HttpUploadProgress> progress) {
            _uploadProgress = progress;
            return this;
        }

        public RequestBuilder<T> hook(HttpRequestHook hook) {
            _hook = hook;
            return this;
        }

    }

}
