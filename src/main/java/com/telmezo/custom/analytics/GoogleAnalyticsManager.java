package com.telmezo.custom.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telmezo.data.config.AppConfig;

/**
 * Sends screen views and events to Google Analytics, with the tracking id of the config. Does
 * nothing when analytics is disabled or has no tracking id.
 */
public class GoogleAnalyticsManager {

    private final Tracker _tracker;

    public GoogleAnalyticsManager(Context context, AppConfig config) {
        _tracker = config.isAnalyticsEnabled() && config.getGoogleAnalyticsTrackingId() != null
                ? GoogleAnalytics.getInstance(context).newTracker(config.getGoogleAnalyticsTrackingId())
                : null;
    }

    public void trackScreenView(String screenName) {
        if (_tracker == null) return;

        _tracker.setScreenName(screenName);
        _tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * An event that does not count as user interaction (it doesn't change bounce rates).
     */
    public void trackNonInteractionEvent(String category, String action) {
        if (_tracker == null) return;

        _tracker.send(new HitBuilders.EventBuilder(category, action).setNonInteraction(true).build());
    }
}
