/* Stand-in for Google Analytics (play-services-analytics), which is not served here: the hit
 * builders GoogleAnalyticsManager uses, making the real parameter maps. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> _hit = new HashMap<>();

        public EventBuilder(String category, String action) {
            _hit.put("&t", "event");
            _hit.put("&ec", category);
            _hit.put("&ea", action);
        }

        public EventBuilder setNonInteraction(boolean nonInteraction) {
            _hit.put("&ni", nonInteraction ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(_hit);
        }
    }
}
