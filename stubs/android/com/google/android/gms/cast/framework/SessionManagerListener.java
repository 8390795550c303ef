/* Stand-in for the Google Cast framework (a device), which is not served here: the session callbacks the stand-in
   calls (a session never resumes here). */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarted(T session, String sessionId);

    void onSessionEnded(T session, int error);
}
