package com.telmezo.data.http;

public interface HttpErrorParser {

    /**
     * Builds the error of a non-2xx/3xx response from its status and body.
     */
    HttpError parse(int code, String body);
}
