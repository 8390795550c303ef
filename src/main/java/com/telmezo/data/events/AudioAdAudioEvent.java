/*
 * Immutable holder tying one AudioAd.Event to the ad and to the AudioAdAudio it happened on.
 * create() is the only way to build one; it stores the three references as given, so each getter
 * returns the same object the publisher passed.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdAudio;

/**
 * An event of an ad's audio (its start, quartiles, completion...).
 */
public class AudioAdAudioEvent {

    private final AudioAd _ad;
    private final AudioAdAudio _audio;
    private final AudioAd.Event _event;

    private AudioAdAudioEvent(AudioAd ad, AudioAdAudio audio, AudioAd.Event event) {
        _ad = ad;
        _audio = audio;
        _event = event;
    }

    public static AudioAdAudioEvent create(AudioAd ad, AudioAdAudio audio, AudioAd.Event event) {
        return new AudioAdAudioEvent(ad, audio, event);
    }

    public AudioAd getAd() {
        return _ad;
    }

    public AudioAdAudio getAudio() {
        return _audio;
    }

    public AudioAd.Event getEvent() {
        return _event;
    }
}
