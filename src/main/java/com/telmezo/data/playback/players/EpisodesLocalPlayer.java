/*
 * Plays an EpisodesQueue on the device with at most one EpisodePlayer, for the current episode,
 * and forwards speed, play, pause, seek and segment queries to it. Moving to another episode
 * releases that player and builds a new one, and it publishes an episode change only when the
 * episode differs. A stopwatch tracks listening: entering PLAYING schedules a delayed START on
 * PLAYBACK_EPISODE_EVENT. Leaving play publishes STOP if START was already sent, or else cancels
 * the pending START. When the child player ends, continuous playback decides whether the next
 * episode plays or this player ends.
 */
package com.telmezo.data.playback.players;

import android.content.Context;

import com.telmezo.data.ads.AdsManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackEpisodeEvent;
import com.telmezo.data.events.PlayerEvent;
import com.telmezo.data.events.PlayerStateChangeEvent;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.playback.queue.EpisodesQueue;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.time.AndroidStopwatch;
import com.telmezo.data.time.Stopwatch;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Plays the queue on the device, one EpisodePlayer for the current episode, and publishes the play
 * tracking (PLAYBACK_EPISODE_EVENT) as the cast player does.
 */
public class EpisodesLocalPlayer extends EpisodesQueuePlayer {
  private final Context _context;
  private final EventBus _bus;
  private final AdsManager _adsManager;
  private final AppConfig _appConfig;
  private final EpisodeRepository _repository;
  /**
   * Started on the first PLAYING and reset after each stop; isStarted tells whether a play is
   * being tracked.
   */
  private final Stopwatch _stopwatch = new AndroidStopwatch();

  private EpisodePlayer _player;
  private Disposable _playerSubscription;
  /**
   * The episode START was scheduled for. It is kept so STOP reports that episode even after the
   * queue's current episode has already moved on in moveTo.
   */
  private Episode _trackedEpisode;
  /**
   * The pending START task. It becomes null once START is published or cancelled, which is how
   * _notifyStop decides between publishing STOP and cancelling.
   */
  private Disposable _startSubscription;

  public EpisodesLocalPlayer(Context context, EventBus bus, AdsManager adsManager, AppConfig appConfig, NetworkService network, EpisodeRepository repository, EpisodesQueue queue) {
    super("local_queue", queue);

    _context = context;
    _bus = bus;
    _adsManager = adsManager;
    _appConfig = appConfig;
    _repository = repository;
  }

  @Override
  public void setSpeed(float speed) {
    super.setSpeed(speed);

    if (_player != null) {
      _player.setSpeed(speed);
    }
  }

  @Override
  public AudioSegment getSegment() {
    return _player != null ? _player.getSegment() : null;
  }

  @Override
  public long getSegmentPosition() {
    return _player != null ? _player.getSegmentPosition() : 0;
  }

  @Override
  public long getSegmentDuration() {
    return _player != null ? _player.getSegmentDuration() : 0;
  }

  @Override
  protected void _onPlaybackQueueEpisodesLoadComplete() {
    // A fresh player is built for the queue's current episode and only loaded, not played.
    _start(getCurrentEpisode());
    _player.load();
  }

  @Override
  protected void _moveTo(Episode episode, boolean seek, boolean autoplay) {
    // If the player already holds this episode, nothing is restarted, and the seek and autoplay
    // flags are ignored.
    if (_player != null && episode.equals(_player.getEpisode())) {
      return;
    }

    // Tracking stops before the new player is built, so STOP is reported for the old episode held
    // in _trackedEpisode.
    _notifyStop(false);
    _start(episode);

    if (autoplay) {
      // Autoplay enters BUFFERING at once; later states come from the new player's events through
      // HandlePlayerEvent.
      _setState(State.BUFFERING);
      _player.play();
    } else {
      _player.load();
    }
  }

  @Override
  protected void _play() {
    // An ended player does not play again: replay with a new one from the start
    if (_player == null || _player.getState() == State.ENDED) {
      _start(getCurrentEpisode());
      // The same path runs when no player exists, for example after _release, so the play call
      // below always has a player.
      _player.seek(0);
    }

    _player.play();
  }

  @Override
  protected void _pause() {
    if (_player != null) {
      _player.pause();
    }
  }

  @Override
  protected void _seek(long value) {
    if (_player != null) {
      _player.seek(value);
    }
  }

  @Override
  protected long _getPosition() {
    return _player != null ? _player.getPosition() : 0;
  }

  @Override
  protected long _getDuration() {
    return _player != null ? _player.getDuration() : 0;
  }

  @Override
  protected void _release() {
    // The episode player is released first; the base class then drops its queue subscriptions and
    // releases the queue.
    _releasePlayer();
    super._release();
  }

  @Override
  protected void _onPreStateChange(State previousState, State nextState) {
    super._onPreStateChange(previousState, nextState);

    // PLAYING starts tracking. PAUSED, IDLE and ERROR stop it without marking the episode
    // finished, and ENDED stops it as finished. BUFFERING and the loading states leave it running.
    switch (nextState) {
      case PLAYING:
        _scheduleNotifyStart();
        break;

      case PAUSED:
      case IDLE:
      case ERROR:
        _notifyStop(false);
        break;

      case ENDED:
        _notifyStop(true);
        break;

      default:
        break;
    }
  }

  private void _start(Episode episode) {
    // The previous episode is read before release, because _releasePlayer clears _player.
    Episode previous = _player != null ? _player.getEpisode() : null;

    _releasePlayer();
    _player = new EpisodePlayer(_context, _bus, _adsManager, _appConfig, episode, _repository);
    // The new player takes the current speed, since earlier speed changes reached only the old
    // player.
    _player.setSpeed(getSpeed());
    _playerSubscription = _player.observe().subscribe(new HandlePlayerEvent());

    // Rebuilding for the same episode, as on replay after ENDED, publishes no change. The first
    // player has a null previous, so it always publishes.
    if (!episode.equals(previous)) {
      _notify(PlaybackEpisodeChangeEvent.create(episode, previous));
    }
  }

  private void _releasePlayer() {
    // The subscription is disposed before the player is released, so nothing the old player emits
    // from then on reaches HandlePlayerEvent.
    if (_playerSubscription != null) {
      _playerSubscription.dispose();
      _playerSubscription = null;
    }

    if (_player != null) {
      _player.release();
      _player = null;
    }
  }

  /**
   * START is published once the episode has played for the start delay; a shorter play is not
   * tracked.
   */
  private void _scheduleNotifyStart() {
    final Episode episode = getCurrentEpisode();
    // If already tracking (for example PLAYING again after BUFFERING, which does not stop
    // tracking) or with no current episode, the existing schedule is kept.
    if (_stopwatch.isStarted() || episode == null) {
      return;
    }

    _stopwatch.start();
    _trackedEpisode = episode;
    // The delay comes from PlaybackEpisodeEvent for this episode; the position is read when the
    // task runs, not when it is scheduled.
    _startSubscription = RxSchedulers.mainThread().scheduleDirect(new DefaultRunnable() {
      @Override
      protected void _run() {
        _startSubscription = null;
        _bus.publish(EventQueues.PLAYBACK_EPISODE_EVENT, PlaybackEpisodeEvent.start(episode, _stopwatch.getStart(), getPosition(), _isOffline(episode)));
      }
    }, PlaybackEpisodeEvent.startDelayForEpisode(episode), TimeUnit.MILLISECONDS);
  }

  /**
   * If START has already been published, STOP reports the start and stop times and the position.
   * If START is still pending, the play was too short: the task is cancelled and neither event
   * goes out.
   */
  private void _notifyStop(boolean ended) {
    if (!_stopwatch.isStarted()) {
      return;
    }

    _stopwatch.stop();

    if (_startSubscription == null) {
      _bus.publish(EventQueues.PLAYBACK_EPISODE_EVENT, PlaybackEpisodeEvent.stop(
          _trackedEpisode, _stopwatch.getStart(), _stopwatch.getStop(), getPosition(), ended, _isOffline(_trackedEpisode)));
    } else {
      _startSubscription.dispose();
      _startSubscription = null;
    }

    // Resetting lets the next PLAYING begin a new tracking run.
    _stopwatch.reset();
  }

  private static boolean _isOffline(Episode episode) {
    // Only a fully downloaded episode counts as offline; any other status is reported as streamed.
    return episode.getOfflineStatus() == Episode.OfflineStatus.DOWNLOADED;
  }

  private class HandlePlayerEvent extends DefaultConsumer<PlayerEvent> {
    @Override
    protected void _accept(PlayerEvent event) {
      // Anything other than a state change is passed on unchanged to this player's observers.
      if (!(event instanceof PlayerStateChangeEvent)) {
        // Segment changes
        _notify(event);
        return;
      }

      PlayerStateChangeEvent change = (PlayerStateChangeEvent) event;
      // When _followChild takes the state, nothing more is done here; otherwise only ENDED and
      // ERROR are acted on.
      if (_followChild(change.getState())) {
        return;
      }

      switch (change.getState()) {
        case ENDED:
          // STOP is published as finished before moving on, so the _notifyStop inside _moveTo
          // finds the stopwatch reset and publishes nothing twice.
          _notifyStop(true);
          // With continuous playback off or no next episode, this queue player ends as a whole.
          if (!_continueToNext()) {
            _setState(State.ENDED);
          }
          break;

        case ERROR:
          _setState(State.ERROR, change.getError());
          break;

        default:
          break;
      }
    }
  }
}
