package com.telmezo.data.http;

import java.util.Map;

public interface HttpRouting {

    /**
     * The URL of the named route with the params applied, or null for an unknown name.
     */
    String route(String name, Map<String, String> params);
}
