/*
 * Tracks whether a cast session is connected. On each change between connected and not, it
 * publishes CAST_SESSION_STATE_CHANGE with the new state and with episodes decoded from the
 * receiver's queue and current item. The constructor reads the initial state from the shared
 * CastContext's current session before registering the listener, so isSessionActive is correct
 * even when a session already existed. Only the session started and ended callbacks feed
 * _onSessionChange, which ignores calls that would not change the state.
 */
package com.telmezo.data.playback.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.CastSessionStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.Episode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the cast sessions and publishes CAST_SESSION_STATE_CHANGE when one starts or ends, with
 * the queue the receiver already holds.
 */
public class CastSessionMonitor {
  private static final Logger LOGGER = LoggerFactory.getLogger(CastSessionMonitor.class);

  private final EventBus _bus;
  private final MediaQueueItemFactory _itemFactory;
  /**
   * Last known connection state. It starts from the session found at construction and changes only
   * in _onSessionChange.
   */
  private boolean _active;

  public CastSessionMonitor(Context context, EventBus bus, AppConfig config) {
    _bus = bus;
    _itemFactory = new MediaQueueItemFactory.Android(config);

    SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
    CastSession session = sessionManager.getCurrentCastSession();
    _active = session != null && session.isConnected();
    sessionManager.addSessionManagerListener(new SessionListener(), CastSession.class);
  }

  public boolean isSessionActive() {
    return _active;
  }

  private void _onSessionChange(CastSession session, boolean active) {
    // A repeated callback for the state already held, for example an end with no start before it,
    // publishes nothing.
    if (active == _active) {
      return;
    }

    _active = active;

    // On session end no client is read, so the event carries null for both the current episode and
    // the episode list. A started session with no client or no media status also gives nulls.
    RemoteMediaClient client = active ? session.getRemoteMediaClient() : null;
    MediaStatus status = client != null ? client.getMediaStatus() : null;
    List<Episode> episodes = status != null ? _itemFactory.decode(status.getQueueItems()) : null;
    // Guarding only on status is enough here, since status can be non-null only when client was
    // non-null.
    Episode current = status != null ? _itemFactory.decode(client.getCurrentItem()) : null;

    LOGGER.info("Cast session " + (active ? "started" : "ended") + ", receiver queue: " + episodes);
    _bus.publish(EventQueues.CAST_SESSION_STATE_CHANGE, CastSessionStateChangeEvent.create(active, current, episodes));
  }

  private class SessionListener implements SessionManagerListener<CastSession> {
    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
      _onSessionChange(session, true);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
      _onSessionChange(session, false);
    }
  }
}
