package com.telmezo.custom.transition;

import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a margin of the view's MarginLayoutParams ("topMargin", "bottomMargin", "leftMargin" or
 * "rightMargin") from valueFrom to valueTo.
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
        int value = Math.round(_valueFrom + (_valueTo - _valueFrom) * fraction);

        switch (_layoutParam) {
            case "topMargin": params.topMargin = value; break;
            case "bottomMargin": params.bottomMargin = value; break;
            case "leftMargin": params.leftMargin = value; break;
            case "rightMargin": params.rightMargin = value; break;
            default: throw new IllegalArgumentException("Unsupported layout param " + _layoutParam);
        }

        _view.setLayoutParams(params);
    }
}
