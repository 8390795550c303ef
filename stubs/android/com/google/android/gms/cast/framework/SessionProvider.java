/* Stand-in for the Google Cast framework (a device), which is not served here: a type only. */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
