package com.telmezo.data.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class UrlUtil {

    private UrlUtil() {}

    /**
     * Fills the ":name:" placeholders of the template with the matching params (URL-encoded) and
     * appends the other params as the query string. Params may be null; null values are skipped.
     */
    public static String buildUrl(String template, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return template;
        }

        String url = template;
        StringBuilder query = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String placeholder = ":" + entry.getKey() + ":";
            if (url.contains(placeholder)) {
                url = url.replace(placeholder, _encode(entry.getValue()));
            } else {
                query.append(query.length() > 0 ? "&" : "").append(_encode(entry.getKey())).append('=').append(_encode(entry.getValue()));
            }
        }

        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String _encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
