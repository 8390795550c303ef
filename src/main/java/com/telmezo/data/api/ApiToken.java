package com.telmezo.data.api;

import java.io.Serializable;

/**
 * An OAuth2 access token, sent as "Authorization: Bearer <access token>".
 */
public class ApiToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _accessToken;
    private final String _tokenType;

    public ApiToken(String accessToken, String tokenType) {
        _accessToken = accessToken;
        _tokenType = tokenType;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getTokenType() {
        return _tokenType;
    }
}
