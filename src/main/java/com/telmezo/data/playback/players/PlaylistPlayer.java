/*
 * Plays one episode as a sequence of audio segments, each through a child player built by the
 * subclass. It moves to the next child when the current one ends or fails with an ignorable error.
 * Segments load on the io scheduler and are handled on the main thread. Segments refused by
 * _createPlayer are dropped with their player, so _segments and _players stay the same length with
 * matching indexes. Position, duration and seek are in episode time and count only children with
 * visible progress: _offset is the visible time before the current child, and _childSeek holds a
 * seek no child can take yet.
 */
package com.telmezo.data.playback.players;

import com.telmezo.data.events.PlaybackSegmentChangeEvent;
import com.telmezo.data.events.PlayerEvent;
import com.telmezo.data.events.PlayerStateChangeEvent;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an episode's segments one after the other, each through its own child player. Position
 * and seek are in episode time: only children whose progress is visible count.
 */
public abstract class PlaylistPlayer extends AsyncPlayer {
  private final Episode _episode;
  private final List<AudioSegment> _segments = new ArrayList<>();
  private final List<Player> _players = new ArrayList<>();
  /**
   * Index of the current child. With no children, _current returns null.
   */
  private int _index;
  // Episode time where the current child starts
  private long _offset;
  // Episode time to seek to once a child with visible progress is current; -1 for none
  private long _childSeek = -1;
  private Disposable _loadSubscription;
  private Disposable _childSubscription;

  public PlaylistPlayer(String name, Episode episode) {
    super(name);
    _episode = episode;
  }

  public Episode getEpisode() {
    return _episode;
  }

  @Override
  public void setSpeed(float speed) {
    super.setSpeed(speed);

    // Only children that report they can adjust speed receive the new speed.
    for (Player player : _players) {
      if (player.canAdjustSpeed()) {
        player.setSpeed(speed);
      }
    }
  }

  public long getSegmentPosition() {
    Player player = _current();
    return player != null ? player.getPosition() : 0;
  }

  public long getSegmentDuration() {
    Player player = _current();
    return player != null ? player.getDuration() : 0;
  }

  @Override
  public AudioSegment getSegment() {
    Player player = _current();
    if (player == null) {
      return null;
    }

    // A nested playlist (an ad slot) knows the segment actually playing
    AudioSegment segment = player.getSegment();
    // Otherwise the segment at the same index as the child describes it.
    return segment != null ? segment : _segments.get(_index);
  }

  protected abstract Observable<List<AudioSegment>> _loadSegments();

  /**
   * Null skips the segment.
   */
  protected abstract Player _createPlayer(AudioSegment segment);

  /**
   * Asked when playback resumes: true rebuilds the children from freshly loaded segments.
   */
  protected boolean _shouldReloadPlayers() {
    // A single expired segment is enough to rebuild every child.
    for (AudioSegment segment : _segments) {
      if (segment.isExpired()) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected void _load() {
    _loadSubscription = _loadSegments()
        .subscribeOn(RxSchedulers.io())
        .observeOn(RxSchedulers.mainThread())
        .subscribeWith(new DefaultObserver<List<AudioSegment>>() {
          @Override
          protected void _onNext(List<AudioSegment> segments) {
            _onSegmentsLoaded(segments);
          }

          @Override
          protected void _onError(Throwable e) {
            super._onError(e);
            _setState(State.ERROR, e);
          }
        });
  }

  private void _onSegmentsLoaded(List<AudioSegment> segments) {
    // A segment whose player is null is skipped entirely. For example, three segments with the
    // middle one refused give two children, at indexes 0 and 1.
    for (AudioSegment segment : segments) {
      Player player = _createPlayer(segment);

      if (player != null) {
        if (player.canAdjustSpeed()) {
          player.setSpeed(getSpeed());
        }

        _segments.add(segment);
        _players.add(player);
      }
    }

    if (_players.isEmpty()) {
      // Nothing to play: play() ends at once
      _setState(State.LOADED);
      return;
    }

    // Only the first child is loaded now. Later ones load when they become current or are
    // preloaded while the current one plays.
    _setCurrent(0);
    _current().load();
  }

  @Override
  protected void _release() {
    if (_loadSubscription != null) {
      _loadSubscription.dispose();
      _loadSubscription = null;
    }

    if (_childSubscription != null) {
      _childSubscription.dispose();
      _childSubscription = null;
    }

    for (Player player : _players) {
      player.release();
    }

    // Clearing the lists and offsets makes a later load start again from the first segment; any
    // pending seek is dropped too.
    _players.clear();
    _segments.clear();
    _index = 0;
    _offset = 0;
    _childSeek = -1;
  }

  @Override
  protected void _play() {
    if (_shouldReloadPlayers()) {
      // The episode position is saved before release empties the children. It is then re-applied
      // by seek, which becomes a pending _childSeek while no child exists, and play is asked
      // again.
      long position = getPosition();

      release();
      seek(position);
      play();
      return;
    }

    Player player = _current();
    if (player == null) {
      _setState(State.ENDED);
    } else {
      player.play();
    }
  }

  @Override
  protected void _pause() {
    Player player = _current();
    if (player != null) {
      player.pause();
    }
  }

  @Override
  protected void _seek(long value) {
    Player player = _current();

    if (player != null && player.isProgressVisible()) {
      // Converts episode time to child time. With 300000 ms of visible children before this one, a
      // seek to 360000 becomes 60000 in the child; a target before this child clamps to its start.
      player.seek(Math.max(0, value - _offset));
    } else {
      // If the current child has hidden progress, or there is no child, the seek is stored for
      // _setCurrent to apply.
      _childSeek = value;
    }
  }

  @Override
  protected long _getPosition() {
    // A pending seek is reported as the position, so the position reads as the requested value
    // until a child applies it.
    if (_childSeek >= 0) {
      return _childSeek;
    }

    Player player = _current();
    // A hidden child adds nothing, so while it plays the position stays at _offset.
    return _offset + ((player != null && player.isProgressVisible()) ? player.getPosition() : 0);
  }

  @Override
  protected long _getDuration() {
    // Sums the durations that visible children report at this moment.
    long duration = 0;

    for (Player player : _players) {
      if (player.isProgressVisible()) {
        duration += player.getDuration();
      }
    }

    return duration;
  }

  private Player _current() {
    return _index < _players.size() ? _players.get(_index) : null;
  }

  private void _setCurrent(int index) {
    _index = index;
    Player player = _current();
    // The previous child subscription is overwritten here, not disposed, so callers must dispose
    // it first, as _next does.
    _childSubscription = player.observe().subscribe(new HandleChildEvent(player));

    if (_childSeek >= 0 && player.isProgressVisible()) {
      // The pending seek is converted with the current offset. For example, a pending 360000 with
      // offset 300000 seeks the child to 60000.
      player.seek(Math.max(0, _childSeek - _offset));
      _childSeek = -1;
    }

    // A segment change is announced for every child that becomes current, the first one included.
    _notify(PlaybackSegmentChangeEvent.create(getEpisode(), getSegment()));
  }

  /**
   * The current child ended or failed with an error that can be ignored: go on with the next one.
   */
  private void _next() {
    Player ended = _current();

    // The last child stays current: its position already counts
    if (_index + 1 >= _players.size()) {
      _setState(State.ENDED);
      return;
    }

    if (ended.isProgressVisible()) {
      // Adds the ended child's final position. For example, a visible child ending at 120000 with
      // offset 0 makes the next child start at episode time 120000.
      _offset += ended.getPosition();
    }

    // The ended child is unsubscribed and released before the next one becomes current.
    _childSubscription.dispose();
    ended.release();
    _setCurrent(_index + 1);

    // The next child plays if this player is still playing; otherwise it is only loaded.
    if (isPlaying()) {
      _current().play();
    } else {
      _current().load();
    }
  }

  private class HandleChildEvent extends DefaultConsumer<PlayerEvent> {
    private final Player _player;

    HandleChildEvent(Player player) {
      _player = player;
    }

    @Override
    protected void _accept(PlayerEvent event) {
      // Events from a child that is no longer current are ignored.
      if (_player != _current()) {
        return;
      }

      // A nested child's segment changes are forwarded unchanged.
      if (event instanceof PlaybackSegmentChangeEvent) {
        _notify(event);
        return;
      }

      if (!(event instanceof PlayerStateChangeEvent)) {
        return;
      }

      PlayerStateChangeEvent change = (PlayerStateChangeEvent) event;
      if (_followChild(change.getState())) {
        Player next = _index + 1 < _players.size() ? _players.get(_index + 1) : null;
        // While this player plays, the next child is preloaded once the current one reports
        // PLAYING, provided the next child allows preloading.
        if (change.getState() == State.PLAYING && isPlaying() && next != null && next.canPreload()) {
          next.load();
        }
        return;
      }

      switch (change.getState()) {
        case ENDED:
          _next();
          break;

        case ERROR:
          // A child whose errors can be ignored is skipped like one that ended; otherwise the
          // whole episode fails with the child's error.
          if (_player.canIgnoreError()) {
            _next();
          } else {
            _setState(State.ERROR, change.getError());
          }
          break;

        default:
          break;
      }
    }
  }
}
