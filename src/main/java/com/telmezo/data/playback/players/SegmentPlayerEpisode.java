/*
 * Plays one audio segment through the URL-based ExoPlayer base class, handing it the segment's
 * HTTP URL and returning that segment from getSegment(); every other behaviour comes from the base
 * class.
 */
package com.telmezo.data.playback.players;

import android.content.Context;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;

/**
 * Plays the episode's own audio (an http URL, or file:// when downloaded).
 */
public class SegmentPlayerEpisode extends UrlPlayerExo {
  private final AudioSegment _segment;

  public SegmentPlayerEpisode(String name, Context context, EventBus bus, AppConfig config, Episode episode, AudioSegment segment) {
    super(context, config, name, segment.getHttpUrl());
    _segment = segment;
  }

  @Override
  public AudioSegment getSegment() {
    return _segment;
  }
}
