package com.telmezo.data.models;

/**
 * A single-sign-on URL that logs the user in on the web site.
 */
public class AuthSSO {

    private final String _loginUrl;

    public AuthSSO(String loginUrl) {
        _loginUrl = loginUrl;
    }

    public String getLoginUrl() {
        return _loginUrl;
    }
}
