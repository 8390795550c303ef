/* Stand-in for the Twitter kit (sign-in), which is not served here: the app's consumer key and secret (unused here). */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
