package com.telmezo.data.http;

/**
 * An HTTP failure: the response status, or 0 when no response was received (network error).
 */
public class HttpError extends Exception {

    private static final long serialVersionUID = 1L;

    private final int _code;

    public HttpError(int code) {
        this(code, "HTTP error " + code);
    }

    public HttpError(int code, String message) {
        super(message);
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    public boolean isServerError() {
        return _code >= 500 && _code < 600;
    }
}
