/* Stand-in for the Google Cast framework (a device), which is not served here: startSession/endCurrentSession
   (main thread) stand for a receiver device connecting/disconnecting. A receiver left running keeps its queue for
   the next session on that device. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> _listeners = new CopyOnWriteArrayList<>();
    /** The receivers still running, by device name. */
    private final Map<String, RemoteMediaClient> _receivers = new HashMap<>();
    private CastSession _session;
    private int _sessionCount;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return _session;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        _listeners.add(listener);
    }

    /** Leaves the current device (its receiver running), then tells the session started. */
    public void startSession(String deviceName) {
        if (_session != null && _session.getDeviceName().equals(deviceName)) {
            return;
        }
        endCurrentSession();
        RemoteMediaClient client = _receivers.get(deviceName);
        if (client == null) {
            client = new RemoteMediaClient();
            _receivers.put(deviceName, client);
        }
        CastSession session = new CastSession(deviceName, client);
        _session = session;
        client.attach();
        session._connected = true;
        String sessionId = "session-" + (++_sessionCount);
        for (SessionManagerListener<CastSession> listener : _listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    /** Tells the session ended; the receiver goes on running. */
    public void endCurrentSession() {
        CastSession session = _session;
        if (session == null) {
            return;
        }
        session._connected = false;
        _session = null;
        session._client.detach();
        for (SessionManagerListener<CastSession> listener : _listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
