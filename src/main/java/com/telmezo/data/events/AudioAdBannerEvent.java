/*
 * Immutable holder tying an AudioAdBanner.Event to the ad and the banner it concerns. The event
 * type comes from the banner's own enum, unlike the audio variant, which uses AudioAd.Event.
 * create() stores the references as given, with no null checks.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;

public class AudioAdBannerEvent {

    private final AudioAd _ad;
    private final AudioAdBanner _banner;
    private final AudioAdBanner.Event _event;

    private AudioAdBannerEvent(AudioAd ad, AudioAdBanner banner, AudioAdBanner.Event event) {
        _ad = ad;
        _banner = banner;
        _event = event;
    }

    public static AudioAdBannerEvent create(AudioAd ad, AudioAdBanner banner, AudioAdBanner.Event event) {
        return new AudioAdBannerEvent(ad, banner, event);
    }

    public AudioAd getAd() {
        return _ad;
    }

    public AudioAdBanner getBanner() {
        return _banner;
    }

    public AudioAdBanner.Event getEvent() {
        return _event;
    }
}
