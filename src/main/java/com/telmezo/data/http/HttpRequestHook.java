package com.telmezo.data.http;

import okhttp3.Request;

public interface HttpRequestHook {

    /**
     * Called once when the request is built, e.g. to add headers.
     */
    void onPreExecute(Request.Builder builder);

    void onHttpError(HttpError error);
}
