/* Stand-in for the Twitter kit (sign-in), which is not served here: the kit's configuration. */
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    private final TwitterAuthConfig _authConfig;

    private TwitterConfig(TwitterAuthConfig authConfig) {
        _authConfig = authConfig;
    }

    /** Only the auth config is kept: the logger and debug flag have nothing to act on here. */
    public static class Builder {
        private TwitterAuthConfig _authConfig;

        public Builder(Context context) {
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            _authConfig = authConfig;
            return this;
        }

        public Builder logger(Logger logger) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(_authConfig);
        }
    }
}
