/* Stand-in for the Twitter kit (sign-in), which is not served here: the default logger type. */
package com.twitter.sdk.android.core;

public class DefaultLogger implements Logger {
}
