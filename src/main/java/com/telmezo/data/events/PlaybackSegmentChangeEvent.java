/*
 * Reports the audio segment now playing within an episode, as a PlayerEvent. Both fields are
 * stored unchecked, so subscribers must handle a null segment, and a null episode too, before
 * using either.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;

public class PlaybackSegmentChangeEvent extends PlayerEvent {

    private final Episode _episode;
    private final AudioSegment _segment;

    private PlaybackSegmentChangeEvent(Episode episode, AudioSegment segment) {
        _episode = episode;
        _segment = segment;
    }

    /**
     * Both may be null (moving to an episode, or releasing).
     */
    public static PlaybackSegmentChangeEvent create(Episode episode, AudioSegment segment) {
        return new PlaybackSegmentChangeEvent(episode, segment);
    }

    public Episode getEpisode() {
        return _episode;
    }

    public AudioSegment getSegment() {
        return _segment;
    }
}
