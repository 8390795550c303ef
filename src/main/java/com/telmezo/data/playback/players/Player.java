package com.telmezo.data.playback.players;

import com.telmezo.data.events.PlayerEvent;
import com.telmezo.data.models.AudioSegment;

import io.reactivex.Observable;

/**
 * A player of one resource or of a list of them; PlaylistPlayer drives its children through it.
 */
public interface Player {
  enum State {
    IDLE,
    LOADING,
    LOADED,
    PLAYING,
    BUFFERING,
    PAUSED,
    ENDED,
    ERROR
  }

  String getName();

  void setSpeed(float speed);

  float getSpeed();

  Observable<PlayerEvent> observe();

  void load();

  void release();

  void play();

  void pause();

  void seek(long position);

  long getPosition();

  long getDuration();

  State getState();

  boolean isPlaying();

  boolean isLoaded();

  boolean isLoading();

  AudioSegment getSegment();

  boolean canAdjustSpeed();

  boolean canIgnoreError();

  boolean canPause();

  boolean canPreload();

  boolean isProgressVisible();
}
