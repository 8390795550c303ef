/*
 * Reports whether a cast session is active, along with the current episode and queue already
 * loaded on the receiver. create() is the only entry point and passes its values straight through.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Episode;

import java.util.Collections;
import java.util.List;

public class CastSessionStateChangeEvent {

    private final boolean _active;
    private final Episode _currentEpisode;
    private final List<Episode> _loadedEpisodes;

    private CastSessionStateChangeEvent(boolean active, Episode currentEpisode, List<Episode> loadedEpisodes) {
        _active = active;
        _currentEpisode = currentEpisode;
        // A null list becomes the shared immutable empty list, so callers must not add to it. A
        // non-null list is stored by reference, not copied, so later changes by the publisher show
        // through.
        _loadedEpisodes = loadedEpisodes != null ? loadedEpisodes : Collections.<Episode>emptyList();
    }

    /**
     * currentEpisode and loadedEpisodes: the queue the receiver already holds, if any (null allowed).
     */
    public static CastSessionStateChangeEvent create(boolean active, Episode currentEpisode, List<Episode> loadedEpisodes) {
        return new CastSessionStateChangeEvent(active, currentEpisode, loadedEpisodes);
    }

    public boolean isActive() {
        return _active;
    }

    public Episode getCurrentEpisode() {
        return _currentEpisode;
    }

    /**
     * Never null.
     */
    public List<Episode> getLoadedEpisodes() {
        return _loadedEpisodes;
    }
}
