/*
 * Decodes one list page into an ApiPager by running each entry of "items" through the given
 * decoder and reading "has_more".
 */
package com.telmezo.data.api;

import com.telmezo.data.http.HttpResponseParser;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.parsers.JsonDecoder;
import com.telmezo.data.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a list page {"items": [...], "has_more": true|false} into an ApiPager.
 */
public class ApiResponsePagerParser<T> implements HttpResponseParser<ApiPager<T>> {

    private final JsonDecoder<T> _decoder;

    public ApiResponsePagerParser(JsonDecoder<T> decoder) {
        _decoder = decoder;
    }

    @Override
    public ApiPager<T> parse(Headers headers, String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<T> items = JsonUtil.optList(json, "items", _decoder);

        ApiPager<T> pager = new ApiPager<>();
        // When optList yields null, the pager holds an empty list, never null.
        pager.setItems(items != null ? items : new ArrayList<T>());
        // An absent has_more counts as false, so the caller treats this page as the last.
        pager.setHasMore(json.optBoolean("has_more", false));
        return pager;
    }
}
