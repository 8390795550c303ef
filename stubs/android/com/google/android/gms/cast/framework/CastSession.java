/* Stand-in for the Google Cast framework (a device), which is not served here: a connection to one receiver device. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final String _deviceName;
    final RemoteMediaClient _client;
    boolean _connected;

    CastSession(String deviceName, RemoteMediaClient client) {
        _deviceName = deviceName;
        _client = client;
    }

    public String getDeviceName() {
        return _deviceName;
    }

    public boolean isConnected() {
        return _connected;
    }

    /** Null unless connected. */
    public RemoteMediaClient getRemoteMediaClient() {
        return _connected ? _client : null;
    }
}
