/* Stand-in for Google Analytics (play-services-analytics), which is not served here: it hands out
 * trackers that keep the hits they are sent; nothing leaves the device. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics INSTANCE;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAnalytics();
        }
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
