package com.telmezo.data.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * The audio of an AudioAd. Its trackings use the audio events of AudioAd.Event (START to COMPLETE).
 */
public class AudioAdAudio implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _url;
    private HashMap<AudioAd.Event, List<AudioAdEventTracking>> _eventTrackings;

    public AudioAdAudio(String url) {
        _url = url;
    }

    public String getUrl() {
        return _url;
    }

    public HashMap<AudioAd.Event, List<AudioAdEventTracking>> getEventTrackings() {
        return _eventTrackings;
    }

    public AudioAdAudio setEventTrackings(HashMap<AudioAd.Event, List<AudioAdEventTracking>> eventTrackings) {
        _eventTrackings = eventTrackings;
        return this;
    }

    public List<AudioAdEventTracking> getEventTrackings(AudioAd.Event event) {
        return AudioAd.trackings(_eventTrackings, event);
    }
}
