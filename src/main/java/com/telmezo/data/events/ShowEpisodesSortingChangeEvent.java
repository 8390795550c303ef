/*
 * Signals that the episode sorting of a Show changed. Only the show is carried, so subscribers
 * look up its new ordering themselves.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Show;

public class ShowEpisodesSortingChangeEvent {

    private final Show _show;

    private ShowEpisodesSortingChangeEvent(Show show) {
        _show = show;
    }

    public static ShowEpisodesSortingChangeEvent create(Show show) {
        return new ShowEpisodesSortingChangeEvent(show);
    }

    public Show getShow() {
        return _show;
    }
}
