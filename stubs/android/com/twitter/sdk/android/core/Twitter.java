/* Stand-in for the Twitter kit (sign-in), which is not served here: initializing it reaches no sign-in service. */
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
    }
}
