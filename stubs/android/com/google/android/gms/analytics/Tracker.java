/* Stand-in for Google Analytics (play-services-analytics), which is not served here: a tracker
 * that keeps each hit it is sent (with the tracking id and the screen name set on it). */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> _params = new HashMap<>();
    private final List<Map<String, String>> _hits = new ArrayList<>();

    Tracker(String trackingId) {
        _params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        _params.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(_params);
        sent.putAll(hit);
        _hits.add(sent);
    }

    /** The hits sent so far, oldest first (what the real library would upload). */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(_hits);
    }
}
