/* Stand-in for the Twitter kit (sign-in), which is not served here: keeps the configuration it is initialized with; no sign-in service is reached. */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig _config;

    public static synchronized void initialize(TwitterConfig config) {
        _config = config;
    }
}
