package com.telmezo.data.models;

import com.telmezo.data.util.ObjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * An image banner shown while an ad plays. Equal banners (same size, image and click URL) are
 * reported once per impression by AdsManager.
 */
public class AudioAdBanner implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Size {
        MEDIUM_RECT,
        LEADERBOARD
    }

    public enum Event {
        IMPRESSION,
        CLICK
    }

    private Size _size;
    /**
     * The image URL.
     */
    private String _content;
    private String _clickUrl;
    private HashMap<Event, List<AudioAdEventTracking>> _eventTrackings;

    public Size getSize() {
        return _size;
    }

    public AudioAdBanner setSize(Size size) {
        _size = size;
        return this;
    }

    public String getContent() {
        return _content;
    }

    public AudioAdBanner setContent(String content) {
        _content = content;
        return this;
    }

    public String getClickUrl() {
        return _clickUrl;
    }

    public AudioAdBanner setClickUrl(String clickUrl) {
        _clickUrl = clickUrl;
        return this;
    }

    public HashMap<Event, List<AudioAdEventTracking>> getEventTrackings() {
        return _eventTrackings;
    }

    public AudioAdBanner setEventTrackings(HashMap<Event, List<AudioAdEventTracking>> eventTrackings) {
        _eventTrackings = eventTrackings;
        return this;
    }

    public List<AudioAdEventTracking> getEventTrackings(Event event) {
        return AudioAd.trackings(_eventTrackings, event);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioAdBanner)) {
            return false;
        }
        AudioAdBanner b = (AudioAdBanner) o;
        return _size == b._size && ObjectUtil.safeEquals(_content, b._content) && ObjectUtil.safeEquals(_clickUrl, b._clickUrl);
    }

    @Override
    public int hashCode() {
        return _content != null ? _content.hashCode() : 0;
    }
}
