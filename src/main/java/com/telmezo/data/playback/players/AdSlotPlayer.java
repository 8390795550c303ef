/*
 * Plays one ad slot as a playlist of ads. _loadSegments asks the AdsManager for the ads aimed at
 * the slot's target and wraps each one in an AUDIO_AD_SLOT segment. _createPlayer then makes a
 * SegmentPlayerAd for every ad that has an audio URL, and publishes a NO_AD event for any ad that
 * lacks one. The capability overrides turn off preload, speed change and the progress display, and
 * allow errors to be ignored.
 */
package com.telmezo.data.playback.players;

import android.content.Context;

import com.telmezo.data.ads.AdsManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.AudioAdEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.util.FunctionalUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.List;

public class AdSlotPlayer extends PlaylistPlayer {
  private final Context _context;
  private final EventBus _bus;
  private final AppConfig _appConfig;
  private final AdsManager _adsManager;
  /**
   * This is the slot segment from the episode; only its target is read, to choose the ads.
   */
  private final AudioSegment _segment;

  public AdSlotPlayer(String name,
                      Context context,
                      EventBus bus,
                      AppConfig appConfig,
                      Episode episode,
                      AudioSegment segment,
                      AdsManager adsManager) {
    super(name, episode);

    this._context = context;
    this._bus = bus;
    this._adsManager = adsManager;
    this._appConfig = appConfig;
    this._segment = segment;
  }


  /**
   * Position and duration are the player's own, measured over the ads it plays.
   */
  public long getSegmentPosition() {
    return getPosition();
  }

  public long getSegmentDuration() {
    return getDuration();
  }

  @Override
  public boolean canPreload() {
    return false;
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
  public boolean isProgressVisible() {
    return false;
  }


  protected Observable<List<AudioSegment>> _loadSegments() {
    // Each returned ad becomes exactly one segment, in the order given; an empty ad list gives an
    // empty segment list.
    return _adsManager
        .getAudioAds(_segment.getTarget())
        .map(new Function<List<AudioAd>, List<AudioSegment>>() {
          @Override
          public List<AudioSegment> apply(List<AudioAd> input) throws Exception {
            return FunctionalUtil.map(input, new FunctionalUtil.ObjectMapper<AudioAd, AudioSegment>() {
              @Override
              public AudioSegment getValue(AudioAd audioAd) {
                return new AudioSegment()
                    .setType(AudioSegment.Type.AUDIO_AD_SLOT)
                    .setAudioAd(audioAd);
              }
            });
          }
        });
  }

  protected Player _createPlayer(AudioSegment segment) {
    AudioAd audioAd = segment.getAudioAd();
    // An ad without audio, or whose audio has no URL, cannot be played; a NO_AD event goes on the
    // bus and null is returned instead of a player.
    if (audioAd.getAudio() == null || audioAd.getAudio().getUrl() == null) {
      _bus.publish(EventQueues.AUDIO_AD_EVENT, AudioAdEvent.create(audioAd, AudioAd.Event.NO_AD));
      return null;
    }

    // The child name is the slot name plus the ad id, for example
    // "episode_42_segment_AUDIO_AD_SLOT" + "_" + ad id.
    return new SegmentPlayerAd(getName() + "_" + audioAd.getAdId(),
                               _context,
                               _bus,
                               _appConfig,
                               segment);
  }
}
