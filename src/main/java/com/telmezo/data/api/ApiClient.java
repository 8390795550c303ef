package com.telmezo.data.api;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.AuthInvalidationEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.http.HttpClient;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.http.HttpErrorParser;
import com.telmezo.data.http.HttpRequestHook;
import com.telmezo.data.http.HttpResponseParser;
import com.telmezo.data.util.JsonUtil;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * The backend API: HttpClient over ApiRouting, with the bearer token and the API error body.
 */
public class ApiClient {

    /**
     * Reads the error body {"error": "...", "message": "..."}; any other body keeps the status only.
     */
    private static final HttpErrorParser ERROR_PARSER = new HttpErrorParser() {
        @Override
        public HttpError parse(int code, String body) {
            try {
                String message = JsonUtil.optString(new JSONObject(body), "message");
                if (message != null) {
                    return new HttpError(code, message);
                }
            } catch (Exception e) {
                // Not the API's JSON: keep the status alone
            }
            return new HttpError(code);
        }
    };

    private final HttpClient _http;
    private final EventBus _bus;
    private volatile ApiToken _apiToken;

    public ApiClient(AppConfig config, EventBus bus, OkHttpClient client) {
        _http = new HttpClient(client, new ApiRouting(config.getApiBaseUrl()), config.getUserAgent());
        _bus = bus;
    }

    /**
     * The token sent with requests that carry none of their own; null for none.
     */
    public void setApiToken(ApiToken token) {
        _apiToken = token;
    }

    public <T> Observable<T> request(RequestBuilder<T> builder) {
        return _http.request(new HttpClient.RequestBuilder<T>()
                .method(builder._method)
                .route(builder._route)
                .urlParams(builder._urlParams)
                .bodyParams(builder._bodyParams)
                .parser(builder._parser)
                .errorParser(ERROR_PARSER)
                .hook(new AuthHook(builder._token != null ? builder._token : _apiToken, builder._background)));
    }

    /**
     * Adds the bearer token; a 401 on a request sent with the current token invalidates the
     * session, unless the request runs in the background.
     */
    private class AuthHook implements HttpRequestHook {

        private final ApiToken _token;
        private final boolean _background;

        AuthHook(ApiToken token, boolean background) {
            _token = token;
            _background = background;
        }

        @Override
        public void onPreExecute(Request.Builder builder) {
            if (_token != null) {
                builder.header("Authorization", "Bearer " + _token.getAccessToken());
            }
        }

        @Override
        public void onHttpError(HttpError error) {
            if (error.getCode() == 401 && !_background && _token != null && _token == _apiToken) {
                _bus.publish(EventQueues.AUTH_INVALIDATION, new AuthInvalidationEvent());
            }
        }
    }

    public static class RequestBuilder<T> {

        private String _method = "GET";
        private String _route;
        private Map<String, String> _urlParams;
        private Map<String, String> _bodyParams;
        private HttpResponseParser<T> _parser;
        private ApiToken _token;
        private boolean _background;

        public RequestBuilder<T> get() {
            _method = "GET";
            return this;
        }

        public RequestBuilder<T> post() {
            _method = "POST";
            return this;
        }

        public RequestBuilder<T> put() {
            _method = "PUT";
            return this;
        }

        public RequestBuilder<T> delete() {
            _method = "DELETE";
            return this;
        }

        /**
         * A route name of ApiRouting, or an absolute URL.
         */
        public RequestBuilder<T> route(String route) {
            _route = route;
            return this;
        }

        public RequestBuilder<T> urlParams(Map<String, String> params) {
            _urlParams = params;
            return this;
        }

        public RequestBuilder<T> bodyParams(Map<String, String> params) {
            _bodyParams = params;
            return this;
        }

        public RequestBuilder<T> parser(HttpResponseParser<T> parser) {
            _parser = parser;
            return this;
        }

        /**
         * Sends this token instead of the client's current one.
         */
        public RequestBuilder<T> token(ApiToken token) {
            _token = token;
            return this;
        }

        /**
         * Background requests never invalidate the session on a 401.
         */
        public RequestBuilder<T> background(boolean background) {
            _background = background;
            return this;
        }
    }
}
