package com.telmezo.data.api;

import java.io.Serializable;

/**
 * An OAuth2 access token, sent as "Authorization: Bearer <access token>".
 */
public class ApiToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _accessToken;

    public ApiToken(String accessToken) {
        _accessToken = accessToken;
    }

    public String getAccessToken() {
        return _accessToken;
    }
}
