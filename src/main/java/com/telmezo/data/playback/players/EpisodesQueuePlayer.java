package com.telmezo.data.playback.players;

import com.telmezo.data.events.PlaybackQueueChangedEvent;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.queue.EpisodesQueue;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an EpisodesQueue: loading it is loading the player. Queue additions and removals reach the
 * subclass hooks and are told on observe().
 */
public abstract class EpisodesQueuePlayer extends AsyncPlayer {
  private final EpisodesQueue _queue;
  private boolean _continuousPlayback = true;
  private Disposable _loadSubscription;
  private Disposable _queueSubscription;

  public EpisodesQueuePlayer(String name, EpisodesQueue queue) {
    super(name);
    _queue = queue;
  }

  public EpisodesQueue getQueue() {
    return _queue;
  }

  public Episode getCurrentEpisode() {
    return _queue.getCurrentEpisode();
  }

  public List<Episode> getEpisodes() {
    return _queue.getEpisodes();
  }

  public boolean hasPrev() {
    return _queue.getPrev() != null;
  }

  public boolean hasNext() {
    return _queue.getNext() != null;
  }

  public void movePrev() {
    if (hasPrev()) {
      moveTo(_queue.getPrev());
    }
  }

  public void moveNext() {
    if (hasNext()) {
      moveTo(_queue.getNext());
    }
  }

  /**
   * Makes a queued episode the current one; it plays if the player was playing.
   */
  public void moveTo(Episode episode) {
    if (!_queue.contains(episode)) {
      return;
    }

    _queue.setCurrentEpisode(episode);
    _moveTo(_queue.getCurrentEpisode(), true, isPlaying());
  }

  public void setContinuousPlaybackEnabled(boolean enabled) {
    _continuousPlayback = enabled;
  }

  public long getSegmentPosition() {
    return getPosition();
  }

  public long getSegmentDuration() {
    return getDuration();
  }

  /**
   * seek: start from the episode's saved position.
   */
  protected abstract void _moveTo(Episode episode, boolean seek, boolean autoplay);

  /**
   * The queue is loaded; episodes are the current one and those after it (never empty).
   */
  protected void _onPlaybackQueueEpisodesLoaded(List<Episode> episodes) {
  }

  protected void _onPlaybackQueueEpisodesLoadComplete() {
  }

  protected void _onPlaybackQueueEpisodesAdded(PlaybackQueueChangedEvent event) {
  }

  protected void _onPlaybackQueueEpisodesRemoved(PlaybackQueueChangedEvent event) {
  }

  /**
   * At the end of an episode: moves on to the next one, playing, when continuous playback is on.
   * False when it did not.
   */
  protected boolean _continueToNext() {
    if (!_continuousPlayback || !hasNext()) {
      return false;
    }

    moveNext();
    return true;
  }

  @Override
  protected void _load() {
    // After an error the queue is kept: only the player loads again
    if (_queue.isLoaded()) {
      _onQueueLoaded(_queue.getEpisodes());
      return;
    }

    _loadSubscription = _queue.load().subscribeWith(new DefaultObserver<List<Episode>>() {
      @Override
      protected void _onNext(List<Episode> episodes) {
        _onQueueLoaded(episodes);
      }

      @Override
      protected void _onError(Throwable e) {
        super._onError(e);
        _setState(State.ERROR, e);
      }
    });
  }

  private void _onQueueLoaded(List<Episode> episodes) {
    if (episodes.isEmpty()) {
      _setState(State.ERROR, new IllegalStateException("No episodes to play"));
      return;
    }

    // Loaded again after an error (no release): the queue is already followed
    if (_queueSubscription == null) {
      _queueSubscription = _queue.observe().subscribe(new HandleQueueChange());
    }
    _notify(PlaybackQueueChangedEvent.added(episodes, 0));

    int current = Math.max(0, episodes.indexOf(getCurrentEpisode()));
    _onPlaybackQueueEpisodesLoaded(new ArrayList<>(episodes.subList(current, episodes.size())));
    _onPlaybackQueueEpisodesLoadComplete();
  }

  @Override
  protected void _release() {
    if (_loadSubscription != null) {
      _loadSubscription.dispose();
      _loadSubscription = null;
    }

    if (_queueSubscription != null) {
      _queueSubscription.dispose();
      _queueSubscription = null;
    }

    _queue.release();
  }

  private class HandleQueueChange extends DefaultConsumer<PlaybackQueueChangedEvent> {
    @Override
    protected void _accept(PlaybackQueueChangedEvent event) {
      if (event.getType() == PlaybackQueueChangedEvent.Type.ADDED) {
        _onPlaybackQueueEpisodesAdded(event);
      } else {
        _onPlaybackQueueEpisodesRemoved(event);
      }

      _notify(event);
    }
  }
}
