package com.telmezo.data.playback.players;

import android.content.Context;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.AudioAdAudioEvent;
import com.telmezo.data.events.AudioAdEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioSegment;

/**
 * Plays one audio ad of an ad slot and reports its impression and errors (the ad's) and its start and completion (the audio's).
 */
public class SegmentPlayerAd extends UrlPlayerExo {
  private final EventBus _bus;
  private final AudioSegment _segment;
  private boolean _started;

  public SegmentPlayerAd(String name, Context context, EventBus bus, AppConfig config, AudioSegment segment) {
    super(context, config, name, segment.getAudioAd().getAudio().getUrl());
    _bus = bus;
    _segment = segment;
  }

  @Override
  public AudioSegment getSegment() {
    return _segment;
  }

  @Override
  public boolean canAdjustSpeed() {
    return false;
  }

  @Override
  public boolean canIgnoreError() {
    return true;
  }

  @Override
  public boolean canPreload() {
    return false;
  }

  /**
   * Reported before the state's event: the playlist releases this player while handling ENDED, so
   * a post hook would see IDLE instead.
   */
  @Override
  protected void _onPreStateChange(State previousState, State nextState) {
    super._onPreStateChange(previousState, nextState);

    if (nextState == State.PLAYING && !_started) {
      _started = true;
      _report(AudioAd.Event.IMPRESSION);
      _reportAudio(AudioAd.Event.START);
    } else if (nextState == State.ENDED) {
      _reportAudio(AudioAd.Event.COMPLETE);
    } else if (nextState == State.ERROR) {
      _report(AudioAd.Event.ERROR);
    }
  }

  private void _report(AudioAd.Event event) {
    _bus.publish(EventQueues.AUDIO_AD_EVENT, AudioAdEvent.create(_segment.getAudioAd(), event));
  }

  /** Start and complete are the audio's events: AdsManager reports the audio's trackings. */
  private void _reportAudio(AudioAd.Event event) {
    AudioAd ad = _segment.getAudioAd();
    _bus.publish(EventQueues.AUDIO_AD_AUDIO_EVENT, AudioAdAudioEvent.create(ad, ad.getAudio(), event));
  }
}
