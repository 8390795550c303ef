package com.telmezo.data.playback.players;

import android.content.Context;

import com.telmezo.data.config.AppConfig;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;

/**
 * A clip played before the episode: outside the episode's time line, and a failure only skips it.
 */
public class SegmentPlayerPreroll extends UrlPlayerExo {
  private final AudioSegment _segment;

  public SegmentPlayerPreroll(String name, Context context, AppConfig config, Episode episode, AudioSegment segment) {
    super(context, config, name, segment.getHttpUrl());
    _segment = segment;
  }

  @Override
  public AudioSegment getSegment() {
    return _segment;
  }

  @Override
  public boolean canIgnoreError() {
    return true;
  }

  @Override
  public boolean isProgressVisible() {
    return false;
  }
}
