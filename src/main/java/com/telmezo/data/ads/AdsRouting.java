/*
 * Resolves a route name to a full URL by appending its fixed path to the base URL and adding the
 * params through UrlUtil.
 */
package com.telmezo.data.ads;

import com.telmezo.data.http.HttpRouting;
import com.telmezo.data.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

public class AdsRouting implements HttpRouting {
    private static final Map<String, String> ROUTES = new HashMap<>();

    static {
        ROUTES.put("config", "/v3/config");
        ROUTES.put("audio_ad", "/v3/ads/listen");
    }

    private final String _baseUrl;

    public AdsRouting(String baseUrl) {
        _baseUrl = baseUrl;
    }

    @Override
    public String route(String name, Map<String, String> params) {
        // An unknown route name gives null rather than a URL.
        if (!ROUTES.containsKey(name))
            return null;

        return UrlUtil.buildUrl(_baseUrl + ROUTES.get(name), params);
    }
}
