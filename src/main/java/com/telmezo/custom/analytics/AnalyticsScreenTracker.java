/*
 * Combines resume state and the user-visible hint, and sends a screen view when the screen turns
 * shown through either one: onResume while visible, or the hint turning true while resumed.
 */
package com.telmezo.custom.analytics;

/**
 * Sends a screen view each time its screen becomes shown: resumed and visible to the user.
 */
public class AnalyticsScreenTracker {

    private final GoogleAnalyticsManager _analytics;
    private final String _screenName;
    private boolean _userVisible;
    private boolean _resumed;

    public AnalyticsScreenTracker(GoogleAnalyticsManager analytics, String screenName, boolean userVisible) {
        _analytics = analytics;
        _screenName = screenName;
        _userVisible = userVisible;
    }

    public void onResume() {
        _resumed = true;
        if (_userVisible) _analytics.trackScreenView(_screenName);
    }

    public void onPause() {
        _resumed = false;
    }

    public void setUserVisibleHint(boolean userVisible) {
        // Only a false-to-true change counts, so a repeated true hint sends nothing.
        boolean becameVisible = userVisible && !_userVisible;
        _userVisible = userVisible;
        if (becameVisible && _resumed) _analytics.trackScreenView(_screenName);
    }
}
