package com.telmezo.data.playback.players;

import android.content.Context;

import com.telmezo.data.ads.AdsManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.offline.events.OfflineEpisodeStateChange;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Playlist player for one episode. Segments come from the offline file, from still-valid segment
 * data, or from the API. It reloads when the offline state becomes DOWNLOADED or NONE.
 */
public class EpisodePlayer extends PlaylistPlayer {
  private static final Logger LOGGER = LoggerFactory.getLogger(EpisodePlayer.class);

  private final Context _context;
  private final EventBus _bus;
  private final AppConfig _appConfig;
  private final AdsManager _adsManager;
  private final EpisodeRepository _repository;

  private Episode _episode;
  private boolean _offlineStateChanged;

  private Disposable _subscription;


  public EpisodePlayer(Context context,
                       EventBus bus,
                       AdsManager adsManager,
                       AppConfig appConfig,
                       Episode episode,
                       EpisodeRepository repository) {
    super("episode_" + episode.getEpisodeId(), episode);

    this._context = context;
    this._bus = bus;
    this._adsManager = adsManager;
    this._appConfig = appConfig;
    this._episode = episode;
    this._repository = repository;

    // Only a positive saved position becomes a pending seek, applied once the player is loaded.
    long initialSeekTo = episode.getPlayedLastPosition();
    if (initialSeekTo > 0) {
      seek(initialSeekTo);
    }
  }

  public Episode getEpisode() {
    return _episode;
  }

  protected Observable<List<AudioSegment>> _loadSegments() {
    return Observable.create(new ObservableOnSubscribe<List<AudioSegment>>() {
      @Override
      public void subscribe(final ObservableEmitter<List<AudioSegment>> subscriber) throws Exception {
        // Loading runs on the io scheduler and results arrive on the main thread, where the
        // offline listener also runs. Disposing the emitter (release) cancels it.
        subscriber.setDisposable(_loadEpisodeObservable()
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribeWith(new DefaultObserver<Episode>() {
              @Override
              protected void _onNext(Episode episode) {
                EpisodePlayer.this._episode = episode;

                // A stored position is restored only if no seek is already pending, so an earlier
                // explicit seek wins. Zero is skipped.
                if (!EpisodePlayer.this._hasPendingSeek() && episode.getPlayedLastPosition() != 0) {
                  LOGGER.info(String.format("[%s] Restore previous position: %s", EpisodePlayer.this.getName(), episode.getPlayedLastPosition()));
                  EpisodePlayer.this.seek(episode.getPlayedLastPosition());
                }

                // Listen to offline state change
                EpisodePlayer.this._subscription = EpisodePlayer.this._bus.queue(EventQueues.OFFLINE_EPISODE_STATE_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new EpisodePlayer.HandleOfflineStateChange());

                // Return segments
                List<AudioSegment> segments = episode.getSegments();
                // Null segments are emitted as an empty list, so subscribers never get null.
                subscriber.onNext((segments == null) ? Collections.<AudioSegment>emptyList() : segments);
              }

              @Override
              protected void _onCompleted() {
                subscriber.onComplete();
              }

              @Override
              protected void _onError(Throwable e) {
                subscriber.onError(e);
              }
            }));
      }
    });
  }

  protected void _release() {
    if (_subscription != null) {
      _subscription.dispose();
      _subscription = null;
    }

    // Clears the deferred-reload flag so the next load does not reload again at once.
    this._offlineStateChanged = false;

    super._release();
  }

  protected void _seek(long value) {
    // Seeking is ignored for live episodes.
    if (_episode.isLive()) {
      return;
    }

    super._seek(value);
  }

  protected long _getDuration() {
    long duration = super._getDuration();
    // While the underlying duration is still 0, the episode's own duration is reported.
    return (duration == 0L) ? _episode.getDuration() : duration;
  }


  private class HandleOfflineStateChange extends DefaultConsumer<OfflineEpisodeStateChange> {
    protected void _accept(OfflineEpisodeStateChange event) {
      // Events for other episodes are ignored.
      if (!ObjectUtil.safeEquals(event.getEpisode(), _episode)) {
        return;
      }

      LOGGER.debug(String.format("[%s] The episode offline state is changed to: %s", getName(), event.getEpisode().getOfflineStatus()));

      // Copy the episode offline status
      _episode.setOfflineStatus(event.getEpisode().getOfflineStatus());
      _episode.setOfflineAt(event.getEpisode().getOfflineAt());
      _episode.setOfflineFilepath(event.getEpisode().getOfflineFilepath());
      _episode.setOfflineUrl(event.getEpisode().getOfflineUrl());

      // Check if the episode is now available offline or not
      boolean downloaded = _episode.getOfflineStatus() == Episode.OfflineStatus.DOWNLOADED;
      boolean deleted = _episode.getOfflineStatus() == Episode.OfflineStatus.NONE;

      // Only the final states DOWNLOADED and NONE trigger a reload. Other statuses just update the
      // fields.
      if (downloaded || deleted) {

        // When idle or paused, reload at once. During playback, only set a flag that
        // _shouldReloadPlayers reports later.
        if (!isPlaying()) {
          // If the player is NOT playing, reload it immediately
          LOGGER.info(String.format("[%s] The episode offline state is changed, release the player immediately", getName()));

          release();
          load();
        } else {

          // If the player is playing, reload it "as soon as possible"
          LOGGER.info(String.format("[%s] The episode offline state is changed, release the player ASAP", getName()));

          _offlineStateChanged = true;
        }
      }
    }
  }

  private boolean _hasOfflineSegments(Episode episode) {
    if (episode == null || episode.getSegments() == null || episode.getSegments().size() != 1) {
      return false;
    }

    return episode.getSegments().get(0).getHttpUrl().startsWith("file://");
  }

  private List<AudioSegment> _createOfflineSegments(Episode episode) {
    return Collections.singletonList(new AudioSegment()
        .setType(AudioSegment.Type.EPISODE)
        .setHttpUrl("file://" + episode.getOfflineFilepath()));
  }

  protected boolean _shouldReloadPlayers() {
    // A deferred offline change forces the segment players to be recreated.
    if (this._offlineStateChanged) {
      return true;
    }

    return super._shouldReloadPlayers();
  }

  /**
   * Return true if we need to load the episode data from the network
   */
  private boolean _shouldLoadSegments(Episode episode) {
    // If there's no segments, we need to load the episode from API
    if (episode.getSegments() == null) {
      return true;
    }

    // If some segments are expired, we need to load the episode from API
    for (AudioSegment segment : episode.getSegments()) {
      if (segment.isExpired()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Load the episode.
   *
   * For the moment, this method checks if the episode is available offline
   * and, if so, switch the episode to an "offline" one.
   */
  private Observable<Episode> _loadEpisodeObservable() {
    return _repository.mapEpisodeActions(_episode)
        .map(new Function<Episode, Episode>() {
          @Override
          public Episode apply(Episode episode) {
            if (episode.getOfflineStatus() == Episode.OfflineStatus.DOWNLOADED) {
              LOGGER.info(String.format("[%s] The episode is available offline", getName()));

              // A downloaded episode always plays from the local file, replacing any remote
              // segments.
              episode.setSegments(_createOfflineSegments(episode));

            }
            // It happens when the user has deleted the offline episode. Still,
            // the repository layer (in the same instance we have here) has data
            // cached as the episode was actually downloaded. For this reason, if
            // the `episode.status` is anything but downloaded, we need to revert
            // back to the remote url, if we were previously using the offline one
            else if (_hasOfflineSegments(episode)) {
              episode.setSegments(null);
            }

            return episode;
          }
        }).flatMap(new Function<Episode, Observable<Episode>>() {
      @Override
      public Observable<Episode> apply(final Episode episode) {
        // Live episodes, or episodes with missing or expired segments, need to be loaded from the API
        final boolean shouldLoadEpisodeFromAPI = episode.isLive() || _shouldLoadSegments(episode);

        // If all segments are still valid, there's no need to call the API
        if (!shouldLoadEpisodeFromAPI) {
          LOGGER.info(String.format("[%s] All needed data available, skip API call", getName()));
          return Observable.just(episode);

        } else {
          LOGGER.info(String.format("[%s] Fetch episode with segments from the API", getName()));

          // On this path the API result replaces the mapped episode.
          return _repository.getEpisodeWithSegments(_episode.getEpisodeId());
        }
      }
    });
  }

  protected Player _createPlayer(AudioSegment segment) {
    // Names combine episode id and segment type. Unknown types, and ad slots without an ads
    // manager, get no player.
    switch (segment.getType()) {
      case EPISODE:
        return new SegmentPlayerEpisode("episode_" + _episode.getEpisodeId() + "_segment_" + segment.getType(), _context, _bus, _appConfig, _episode, segment);

      case PREROLL:
        return new SegmentPlayerPreroll("episode_" + _episode.getEpisodeId() + "_segment_" + segment.getType(), _context, _appConfig, _episode, segment);

      case AUDIO_AD_SLOT:
        return (_adsManager != null) ? new AdSlotPlayer("episode_" + _episode.getEpisodeId() + "_segment_" + segment.getType(), _context, _bus, _appConfig, _episode, segment, _adsManager) : null;

      default:
        return null;
    }
  }
}
