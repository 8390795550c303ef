/* Stand-in for the Play services ads identifier, which is not served here: tracking is limited and there is no id. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(null, true);
    }

    public static final class Info {
        private final String _id;
        private final boolean _limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            _id = id;
            _limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return _id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return _limitAdTracking;
        }
    }
}
