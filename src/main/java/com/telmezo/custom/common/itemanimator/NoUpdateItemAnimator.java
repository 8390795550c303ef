package com.telmezo.custom.common.itemanimator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Default animations, except that changed rows are rebound in place (no cross-fade flicker).
 */
public class NoUpdateItemAnimator extends DefaultItemAnimator {

    public NoUpdateItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
