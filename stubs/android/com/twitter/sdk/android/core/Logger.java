/* Stand-in for the Twitter kit (sign-in), which is not served here: a logger type. */
package com.twitter.sdk.android.core;

public interface Logger {
}
