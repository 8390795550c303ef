/*
 * Base state machine for players. The public load, play, pause, seek and release methods check the
 * current State and then call the abstract underscore hooks that subclasses implement. Requests
 * that arrive before the player is ready are kept in _autoplay and _seekTo, where -1 means none,
 * and are replayed once the state reaches LOADED. Every transition goes through _setState, which
 * logs any time spent loading or buffering, stores the error and emits a PlayerStateChangeEvent to
 * observe() subscribers. Entering ERROR calls _release(), while release() returns to IDLE and
 * clears the pending requests.
 */
package com.telmezo.data.playback.players;

import android.annotation.SuppressLint;

import com.telmezo.data.events.PlayerEvent;
import com.telmezo.data.events.PlayerStateChangeEvent;
import com.telmezo.data.models.AudioSegment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("DefaultLocale")
public abstract class AsyncPlayer implements Player {
  private static final Logger LOGGER = LoggerFactory.getLogger(AsyncPlayer.class);

  private final String _name;
  private State _state;
  /**
   * Set by play() before the player has loaded; consumed on LOADED and cleared by a pause while
   * loading or by release.
   */
  private boolean _autoplay;
  /**
   * This is the pending seek target. seek clamps to 0 or more, so -1 can only mean that no seek is
   * pending.
   */
  private long _seekTo;
  /**
   * A PublishSubject replays nothing, so subscribers only get the events emitted after they
   * subscribe.
   */
  private final PublishSubject<PlayerEvent> _subject;

  private Throwable _lastError;
  /**
   * A value of 0 means no timed transition yet, and _setState then skips the duration in its log.
   */
  private long _lastStatusChange;
  /**
   * Cached so that getPosition can still answer while no underlying position is available.
   */
  private long _lastPosition;
  private float _speed;

  public AsyncPlayer(String name) {
    this._name = name;
    this._state = State.IDLE;
    this._autoplay = false;
    this._seekTo = -1;
    this._subject = PublishSubject.create();

    this._lastError = null;
    this._lastPosition = 0;
    this._lastStatusChange = 0;     // NOTE: do not set this to System.currentTimeMillis()
    this._speed = 1.0f;
  }

  public String getName() {
    return this._name;
  }

  @Override
  public String toString() {
    return "{ AsyncPlayer " + _name + " }";
  }

  public void setSpeed(float speed) {
    this._speed = speed;
  }

  public float getSpeed() {
    return this._speed;
  }

  public Observable<PlayerEvent> observe() {
    return _subject;
  }

  public void load() {
    // Only IDLE or ERROR can start a load, so calling it again while loading or loaded does
    // nothing.
    if (_state != State.IDLE && _state != State.ERROR) {
      return;
    }

    _setState(State.LOADING);

    try {
      _load();

    } catch (Throwable e) {
      LOGGER.error(String.format("[%s] Unhandled exception while loading player: %s", _name, e.getMessage()), e);
      // Entering ERROR also runs _release through _onPostStateChange.
      _setState(State.ERROR, e);
    }

    // Unless the state has changed it means that it's safe to call it seek() now
    if (_state == State.LOADING && _seekTo > -1L && _canSeekWhileLoading()) {
      // The pending value is cleared before calling seek, so that the LOADED handler does not
      // apply it a second time.
      long position = _seekTo;
      _seekTo = -1;

      seek(position);
    }
  }

  public void release() {
    if (_state == State.IDLE) {
      return;
    }

    LOGGER.info(String.format("[%s] Releasing player", _name));

    // The state becomes IDLE before _release runs, so observers see IDLE first.
    _setState(State.IDLE);

    // Reset the lazy properties
    _autoplay = false;
    _seekTo = -1;
    _lastStatusChange = 0;

    _release();
  }

  public void play() {
    LOGGER.debug(String.format("[%s] Play. current state: %s ", _name, _state));

    // From IDLE or ERROR this loads and then plays on LOADED. While already LOADING, load()
    // returns at once, so the call only sets autoplay.
    if (!isLoaded()) {
      _autoplay = true;

      // Load the player
      load();

    } else if (isPlaying()) {
      // Nothing to do

    } else {
      // BUFFERING is shown until the subclass reports that playback has started.
      _setState(Player.State.BUFFERING);
      _play();
    }
  }

  public void pause() {
    LOGGER.debug(String.format("[%s] Pause. current state: %s ", _name, _state));

    // A pause during loading just cancels the queued autoplay.
    if (isLoading()) {
      _autoplay = false;

    } else if (!isPlaying()) {
      // Nothing to do

    } else {
      _setState(Player.State.PAUSED);
      _pause();
    }
  }

  public void seek(long position) {
    // Negative targets clamp to 0, so seek(-500) seeks to 0.
    long value = Math.max(0, position);

    LOGGER.debug(String.format("[%s] Seek to %d. current state: %s ", _name, value, _state));

    // This target is stored and applied after the next load, either right after _load or on
    // LOADED.
    if (_state == State.IDLE || _state == State.ERROR) {
      _seekTo = value;

    } else if (_state == State.LOADING && !_canSeekWhileLoading()) {
      _seekTo = value;

    } else {
      _seek(value);
    }
  }

  public long getPosition() {
    // For example, in IDLE with a pending seek to 30000 this returns 30000; with no pending seek
    // it returns the last cached value.
    switch (_state) {
      case IDLE:
      case ERROR:
        _lastPosition = _hasPendingSeek() ? _seekTo : _lastPosition;
        break;

      case LOADING:
        _lastPosition = _canSeekWhileLoading() ? _getPosition() : (_hasPendingSeek() ? _seekTo : _lastPosition);
        break;

      default:
        _lastPosition = _getPosition();
        break;
    }

    return _lastPosition;
  }

  public long getDuration() {
    return _getDuration();
  }

  public State getState() {
    return this._state;
  }

  public boolean isPlaying() {
    return this._state.equals(State.PLAYING) || this._state.equals(State.BUFFERING);
  }

  public boolean isLoaded() {
    // Any state other than IDLE, LOADING or ERROR counts as loaded, so a PAUSED player is loaded.
    return this._state != State.IDLE && this._state != State.LOADING && this._state != State.ERROR;
  }

  public boolean isLoading() {
    return this._state == State.LOADING;
  }

  public AudioSegment getSegment() {
    return null;
  }

  @Override
  public boolean canAdjustSpeed() {
    return true;
  }

  @Override
  public boolean canIgnoreError() {
    return false;
  }

  @Override
  public boolean canPause() {
    return true;
  }

  @Override
  public boolean canPreload() {
    return true;
  }

  @Override
  public boolean isProgressVisible() {
    return true;
  }


  //
  // PROTECTED API / INTENDED FOR CHILDREN CLASSES
  //

  protected boolean _canSeekWhileLoading() {
    // Returns false by default, so seeks made during LOADING wait for LOADED.
    return false;
  }

  protected boolean _hasPendingSeek() {
    return this._seekTo != -1;
  }

  protected void _setState(State state) {
    _setState(state, null);
  }

  protected void _setState(State state, Throwable error) {
    // Setting the current state again does nothing: no event, no hooks, and the stored error is
    // not replaced.
    if (this._state == state) {
      return;
    }

    // The duration is logged only when leaving LOADING or BUFFERING after an earlier timed change.
    if (_lastStatusChange != 0 && (_state == State.LOADING || _state == State.BUFFERING)) {
      LOGGER.info(String.format("[%s] Event change: %s -> %s (%s ms)", _name, _state, state, System.currentTimeMillis() - _lastStatusChange));
    } else {
      LOGGER.info(String.format("[%s] Event change: %s -> %s", _name, _state, state));
    }

    _onPreStateChange(_state, state);

    State previous = this._state;
    this._state = state;
    this._lastError = error;
    this._lastStatusChange = System.currentTimeMillis();

    // Observers hear of the change before the post hook runs any pending seek or play.
    _notify(new PlayerStateChangeEvent(this._state, this._lastError));
    _onPostStateChange(previous, this._state);
  }

  protected void _notify(PlayerEvent event) {
    this._subject.onNext(event);
  }

  /**
   * A player that plays through one child at a time follows it into LOADED (while loading), PLAYING
   * (while playing) and BUFFERING (from PLAYING). False for the child's other states, which are the
   * caller's to handle.
   */
  protected boolean _followChild(State childState) {
    switch (childState) {
      case LOADED:
        // Returns true whenever the child state is one of these, even if this player's own state
        // was left unchanged.
        if (isLoading()) {
          _setState(State.LOADED);
        }
        return true;

      case PLAYING:
        if (isPlaying()) {
          _setState(State.PLAYING);
        }
        return true;

      case BUFFERING:
        if (_state == State.PLAYING) {
          _setState(State.BUFFERING);
        }
        return true;

      default:
        return false;
    }
  }

  protected void _onPreStateChange(State previousState, State nextState) {
  }

  protected void _onPostStateChange(State previousState, State nextState) {
    if (nextState == State.LOADED) {      // The player has finished loading
      // The pending values are copied and reset before acting, because seek and play may call back
      // into _setState and would otherwise see them again. The seek runs before play, so playback
      // starts at the requested position.
      boolean autoplay = this._autoplay;
      long seekTo = this._seekTo;

      // Reset properties
      this._autoplay = false;
      this._seekTo = -1;

      // Perform pending actions
      if (seekTo > -1) {
        seek(seekTo);
      }

      if (autoplay) {
        play();
      }

    } else if (nextState == State.ERROR) {
      // Resources are freed but the state stays ERROR, so a later load() can retry.
      _release();
    }
  }

  /**
   * Any exception thrown here is caught in load() and turns the state into ERROR.
   */
  protected abstract void _load() throws Exception;

  protected abstract void _release();

  protected abstract void _play();

  protected abstract void _pause();

  protected abstract void _seek(long value);

  protected abstract long _getPosition();

  protected abstract long _getDuration();
}
