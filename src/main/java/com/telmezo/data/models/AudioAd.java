package com.telmezo.data.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An audio ad: its audio, its banners and the tracking URLs of the ad's events.
 */
public class AudioAd implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Events of an ad (NO_AD, IMPRESSION, ERROR) and of its audio (START to COMPLETE).
     */
    public enum Event {
        NO_AD,
        IMPRESSION,
        START,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETE,
        ERROR
    }

    private final int _adId;
    private AudioAdAudio _audio;
    private List<AudioAdBanner> _banners;
    private HashMap<Event, List<AudioAdEventTracking>> _eventTrackings;

    public AudioAd(int adId) {
        _adId = adId;
    }

    public int getAdId() {
        return _adId;
    }

    public AudioAdAudio getAudio() {
        return _audio;
    }

    public AudioAd setAudio(AudioAdAudio audio) {
        _audio = audio;
        return this;
    }

    public List<AudioAdBanner> getBanners() {
        return _banners;
    }

    public AudioAd setBanners(List<AudioAdBanner> banners) {
        _banners = banners;
        return this;
    }

    /**
     * The first banner of the given size, or null.
     */
    public AudioAdBanner getBanner(AudioAdBanner.Size size) {
        if (_banners != null) {
            for (AudioAdBanner banner : _banners) {
                if (banner.getSize() == size) {
                    return banner;
                }
            }
        }
        return null;
    }

    public HashMap<Event, List<AudioAdEventTracking>> getEventTrackings() {
        return _eventTrackings;
    }

    public AudioAd setEventTrackings(HashMap<Event, List<AudioAdEventTracking>> eventTrackings) {
        _eventTrackings = eventTrackings;
        return this;
    }

    /**
     * Never null: an event without trackings gives an empty list.
     */
    public List<AudioAdEventTracking> getEventTrackings(Event event) {
        return trackings(_eventTrackings, event);
    }

    static <E> List<AudioAdEventTracking> trackings(HashMap<E, List<AudioAdEventTracking>> map, E event) {
        List<AudioAdEventTracking> list = map != null ? map.get(event) : null;
        return list != null ? list : Collections.<AudioAdEventTracking>emptyList();
    }

    @Override
    public String toString() {
        return "{ AudioAd #" + _adId + " }";
    }
}
