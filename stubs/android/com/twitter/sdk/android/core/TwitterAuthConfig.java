/* Stand-in for the Twitter kit (sign-in), which is not served here: the app's consumer key and secret. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String _consumerKey;
    private final String _consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
    }
}
