/* Stand-in for Firebase messaging (push), which is not served here: a push message and its data map. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> _data;

    public RemoteMessage(Map<String, String> data) {
        _data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return _data;
    }
}
