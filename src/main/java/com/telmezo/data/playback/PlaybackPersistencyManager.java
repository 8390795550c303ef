/*
 * Saves the current episode and the playback manager's container to the preferences whenever the
 * playing episode changes. On application start, it loads them back into the PlaybackManager, but
 * only if nothing is playing yet. Both handlers are subscribed in the constructor and are moved to
 * the main thread, so they run one at a time there. The restore picks the PlaybackManager.load
 * overload from the stored container's runtime type.
 */
package com.telmezo.data.playback;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.ApplicationStartedEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.models.Channel;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.models.UserCollection;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the current episode and its container in the preferences, and loads them again (paused)
 * when the application starts.
 */
public class PlaybackPersistencyManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(PlaybackPersistencyManager.class);

  private final PlaybackManager _playbackManager;
  private final PreferencesManager _preferences;

  public PlaybackPersistencyManager(EventBus bus, PlaybackManager playbackManager, PreferencesManager preferences) {
    _playbackManager = playbackManager;
    _preferences = preferences;

    // Both subscriptions observe on the main thread, so a restore and a save are never handled at
    // the same time.
    bus.queue(EventQueues.APPLICATION_STARTED).observeOn(RxSchedulers.mainThread()).subscribe(new HandleApplicationStarted());
    bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new HandleEpisodeChange());
  }

  private class HandleApplicationStarted extends DefaultConsumer<ApplicationStartedEvent> {
    @Override
    protected void _accept(ApplicationStartedEvent event) {
      Episode episode = _preferences.getPlaybackLastEpisode();
      Object container = _preferences.getPlaybackLastContainer();

      // If nothing was saved, or an episode is already current by the time the start event is
      // handled, nothing is restored, so existing playback is not replaced.
      if (episode == null || _playbackManager.getCurrentEpisode() != null) {
        return;
      }

      LOGGER.info("Restoring playback of episode " + episode.getEpisodeId() + " in " + container);

      // The container's runtime type picks the load overload. A Channel is loaded without the
      // saved episode, and a null or any other container falls back to loading the single episode.
      if (container instanceof Show) {
        _playbackManager.load(episode, (Show) container);
      } else if (container instanceof Channel) {
        _playbackManager.load((Channel) container);
      } else if (container instanceof UserCollection) {
        _playbackManager.load(episode, (UserCollection) container);
      } else {
        _playbackManager.load(episode);
      }
    }
  }

  private class HandleEpisodeChange extends DefaultConsumer<PlaybackEpisodeChangeEvent> {
    @Override
    protected void _accept(PlaybackEpisodeChangeEvent event) {
      // Null only while a player is replaced or released: the last episode stays
      if (event.getEpisode() == null) {
        return;
      }

      // The container is read from the playback manager when the event is handled; the event
      // itself carries only the episode.
      _preferences.setPlaybackLastEpisode(event.getEpisode());
      _preferences.setPlaybackLastContainer(_playbackManager.getCurrentContainer());
    }
  }
}
