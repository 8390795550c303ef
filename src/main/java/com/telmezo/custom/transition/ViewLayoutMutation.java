/*
 * Scroll-driven mutation that sets the top margin of a view whose layout params are
 * MarginLayoutParams. The margin is interpolated linearly between two values by the fraction that
 * ViewMutation computes. Any layout param name other than "topMargin" fails only when the mutation
 * is first applied, not at construction.
 */
package com.telmezo.custom.transition;

import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a margin of the view's MarginLayoutParams from valueFrom to valueTo (only "topMargin" is
 * used).
 */
public class ViewLayoutMutation extends ViewMutation {

    private final float _valueFrom;
    private final float _valueTo;
    private final View _view;
    private final String _layoutParam;

    public ViewLayoutMutation(int scrollFrom, int scrollTo, float valueFrom, float valueTo, View view, String layoutParam) {
        super(scrollFrom, scrollTo);

        _valueFrom = valueFrom;
        _valueTo = valueTo;
        _view = view;
        _layoutParam = layoutParam;
    }

    @Override
    protected void _apply(float fraction) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _view.getLayoutParams();
        if (!"topMargin".equals(_layoutParam)) {
            throw new IllegalArgumentException("Unsupported layout param " + _layoutParam);
        }

        // For example, going from 0 to 100 at fraction 0.25 gives a margin of 25. Rounding keeps
        // the margin a whole pixel count, and setLayoutParams then requests a new layout.
        params.topMargin = Math.round(_valueFrom + (_valueTo - _valueFrom) * fraction);
        _view.setLayoutParams(params);
    }
}
