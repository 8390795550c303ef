/*
 * Pairs an AudioAd with one of its AudioAd.Event values for events about the ad as a whole;
 * create() stores both references unchecked.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.AudioAd;

public class AudioAdEvent {

    private final AudioAd _ad;
    private final AudioAd.Event _event;

    private AudioAdEvent(AudioAd ad, AudioAd.Event event) {
        _ad = ad;
        _event = event;
    }

    public static AudioAdEvent create(AudioAd ad, AudioAd.Event event) {
        return new AudioAdEvent(ad, event);
    }

    public AudioAd getAd() {
        return _ad;
    }

    public AudioAd.Event getEvent() {
        return _event;
    }
}
