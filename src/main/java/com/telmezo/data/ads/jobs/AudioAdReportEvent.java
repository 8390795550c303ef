/*
 * A queued job that reports one ad tracking event by delegating to AdsRepository.reportEvent.
 * toPayload stores the event key and tracking URL as JSON, and fromPayload rebuilds the job from
 * that JSON with a repository. getKey joins key and URL with "|", so two URLs of one event make
 * two separate jobs.
 */
package com.telmezo.data.ads.jobs;

import com.telmezo.data.ads.AdsRepository;
import com.telmezo.data.models.AudioAdEventTracking;
import com.telmezo.data.queues.jobs.Job;

import io.reactivex.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports one ad event to one tracking URL.
 */
public class AudioAdReportEvent extends Job {

    private static final Logger LOGGER = LoggerFactory.getLogger(AudioAdReportEvent.class);

    public static final String NAME = "event";

    private final AdsRepository _repository;
    private final String _key;
    private final AudioAdEventTracking _tracking;

    public AudioAdReportEvent(AdsRepository repository, String key, AudioAdEventTracking tracking) {
        _repository = repository;
        _key = key;
        _tracking = tracking;
    }

    /**
     * Null when the payload holds no tracking URL.
     */
    public static AudioAdReportEvent fromPayload(AdsRepository repository, JSONObject payload) {
        String url = payload != null ? payload.optString("url", null) : null;
        // A payload without "url" gives null, which callers must handle. A missing "key" is kept
        // as null, so getKey then yields "null|" followed by the URL.
        return url == null ? null : new AudioAdReportEvent(repository, payload.optString("key", null), new AudioAdEventTracking(url));
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The event key plus the tracking URL: each tracking of an event is its own job.
     */
    @Override
    public String getKey() {
        // For example, key "start" and URL u give "start|u".
        return _key + "|" + _tracking.getUrl();
    }

    @Override
    public JSONObject toPayload() {
        try {
            return new JSONObject().put("key", _key).put("url", _tracking.getUrl());
        } catch (JSONException e) {
            LOGGER.error("Unable to encode ad report " + getKey() + ": " + e.getMessage());
            // Encoding failure yields a null payload, so the job is logged and cannot be
            // persisted.
            return null;
        }
    }

    @Override
    public Observable<?> execute() {
        return _repository.reportEvent(_tracking);
    }
}
