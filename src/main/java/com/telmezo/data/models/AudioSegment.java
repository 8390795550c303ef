package com.telmezo.data.models;

import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.FormatUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * One part of an episode's playlist: the episode audio, a preroll or an ad slot.
 */
public class AudioSegment implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        EPISODE,
        PREROLL,
        AUDIO_AD_SLOT
    }

    private Type _type;
    private String _httpUrl;
    /**
     * ISO-8601 UTC; null means the segment never expires.
     */
    private String _expiresAt;
    /**
     * Ad-slot targeting params sent to the ads server. HashMap because AdsManager takes one.
     */
    private HashMap<String, String> _target;
    private AudioAd _audioAd;

    public Type getType() {
        return _type;
    }

    public AudioSegment setType(Type type) {
        _type = type;
        return this;
    }

    public String getHttpUrl() {
        return _httpUrl;
    }

    public AudioSegment setHttpUrl(String httpUrl) {
        _httpUrl = httpUrl;
        return this;
    }

    public String getExpiresAt() {
        return _expiresAt;
    }

    public AudioSegment setExpiresAt(String expiresAt) {
        _expiresAt = expiresAt;
        return this;
    }

    public boolean isExpired() {
        Date expiresAt = _expiresAt != null ? FormatUtil.parseISODateTimeUTC(_expiresAt) : null;
        return expiresAt != null && expiresAt.getTime() <= RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS);
    }

    public HashMap<String, String> getTarget() {
        return _target;
    }

    public AudioSegment setTarget(HashMap<String, String> target) {
        _target = target;
        return this;
    }

    public AudioAd getAudioAd() {
        return _audioAd;
    }

    public AudioSegment setAudioAd(AudioAd audioAd) {
        _audioAd = audioAd;
        return this;
    }
}
