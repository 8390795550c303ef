/*
 * Builds the API calls for signing in and for the user: each sign-in method turns its grant type
 * and fields into a parameter map that _token completes with the app's client id and secret and
 * posts to the token route, decoding only the access token. The other calls are GETs for the
 * current user and for an SSO link, and a PUT that stores a block.
 */
package com.telmezo.data.repositories;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.models.AuthSSO;
import com.telmezo.data.models.User;
import com.telmezo.data.parsers.AuthSSOJsonParser;
import com.telmezo.data.parsers.JsonDecoder;
import com.telmezo.data.parsers.UserJsonParser;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in (OAuth2 token grants with the app's client id and secret), the signed-in user, SSO links
 * and blocks.
 */
public class UserRepository {

    /**
     * Reads only access_token; getString throws JSONException when the field is missing, so such a
     * response fails rather than yielding a token.
     */
    private static final JsonDecoder<ApiToken> TOKEN_DECODER = new JsonDecoder<ApiToken>() {
        @Override
        public ApiToken decode(JSONObject json) throws JSONException {
            return new ApiToken(json.getString("access_token"));
        }
    };

    private final ApiClient _api;
    private final AppConfig _config;

    public UserRepository(ApiClient api, AppConfig config) {
        _api = api;
        _config = config;
    }

    public Observable<ApiToken> authenticateWithCredentials(String email, String password) {
        return _token(ObjectUtil.mapStrings("grant_type", "password", "username", email, "password", password));
    }

    public Observable<ApiToken> authenticateWithFacebook(String token, boolean allowSignup) {
        return _token(ObjectUtil.mapStrings("grant_type", "facebook", "facebook_token", token, "allow_signup", allowSignup));
    }

    public Observable<ApiToken> authenticateWithTwitter(String token, String userId, boolean allowSignup) {
        return _token(ObjectUtil.mapStrings("grant_type", "twitter", "twitter_token", token, "twitter_user_id", userId, "allow_signup", allowSignup));
    }

    public Observable<ApiToken> authenticateWithSignup(String email, String username, String password) {
        return _token(ObjectUtil.mapStrings("grant_type", "signup", "email", email, "username", username, "password", password));
    }

    /**
     * The user the given token belongs to (the client may not hold that token yet).
     */
    public Observable<User> getMe(ApiToken token) {
        // The token is attached to this request alone, which lets a token just returned by a
        // sign-in call be used before the client holds it.
        return _api.request(new ApiClient.RequestBuilder<User>()
                .get()
                .route("me")
                .token(token)
                .parser(new ApiResponseEntityParser<User>(UserJsonParser.DECODER, "user")));
    }

    /**
     * A link that opens url signed in as the current user.
     */
    public Observable<AuthSSO> authenticateUrl(String url) {
        return _api.request(new ApiClient.RequestBuilder<AuthSSO>()
                .get()
                .route("oauth_redirect")
                .urlParams(ObjectUtil.mapStrings("url", url))
                .parser(new ApiResponseEntityParser<AuthSSO>(AuthSSOJsonParser.DECODER, "sso")));
    }

    /**
     * Completes when the block is stored.
     */
    public Observable<Void> blockUser(User me, User blocked) {
        // No parser is given, in keeping with the Void result.
        return _api.request(new ApiClient.RequestBuilder<Void>()
                .put()
                .route("blocked_user")
                .urlParams(ObjectUtil.mapStrings("user_id", me.getUserId(), "blocked_id", blocked.getUserId())));
    }

    private Observable<ApiToken> _token(Map<String, String> params) {
        // put() writes into the map the caller built with ObjectUtil.mapStrings, so that map must
        // be mutable; the same two entries are added for every grant type.
        params.put("client_id", _config.getApiAppId());
        params.put("client_secret", _config.getApiAppSecret());
        // The token is decoded with a null entity key, where getMe and authenticateUrl name theirs
        // ("user", "sso").
        return _api.request(new ApiClient.RequestBuilder<ApiToken>()
                .post()
                .route("oauth_token")
                .bodyParams(params)
                .parser(new ApiResponseEntityParser<ApiToken>(TOKEN_DECODER, null)));
    }
}
