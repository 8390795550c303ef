package com.telmezo.custom.transition;

import android.os.Bundle;

/**
 * A set of mutations driven by one scroll value, from 0 to the largest scrollTo of the mutations.
 */
public class ViewTransition {

    private static final String STATE_SCROLL = ViewTransition.class.getName() + ".scroll";

    private final ViewMutation[] _mutations;
    private final int _maxScroll;
    private int _scroll;

    public ViewTransition(ViewMutation... mutations) {
        _mutations = mutations;

        int max = 0;

        for (ViewMutation mutation : mutations) {
            max = Math.max(max, mutation.getScrollTo());
        }

        _maxScroll = max;
    }

    public int getScroll() {
        return _scroll;
    }

    public int getMaxScroll() {
        return _maxScroll;
    }

    /**
     * Clamps the scroll to 0..getMaxScroll() and applies every mutation.
     */
    public void setScroll(int scroll) {
        _scroll = Math.max(0, Math.min(_maxScroll, scroll));
        refresh();
    }

    /**
     * Applies the current scroll again (e.g. after a view was re-themed).
     */
    public void refresh() {
        for (ViewMutation mutation : _mutations) {
            mutation.apply(_scroll);
        }
    }

    /**
     * Restores the scroll saved by onSaveInstanceState (0 without state) and applies it.
     */
    public ViewTransition onRestoreInstanceState(Bundle savedInstanceState) {
        setScroll(savedInstanceState != null ? savedInstanceState.getInt(STATE_SCROLL, 0) : 0);
        return this;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SCROLL, _scroll);
    }
}
