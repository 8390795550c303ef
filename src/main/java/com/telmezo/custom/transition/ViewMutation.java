package com.telmezo.custom.transition;

/**
 * One value of a ViewTransition: it follows the transition's scroll between scrollFrom and
 * scrollTo (fraction 0 before the range, 1 after it).
 */
public abstract class ViewMutation {

    private final int _scrollFrom;
    private final int _scrollTo;

    protected ViewMutation(int scrollFrom, int scrollTo) {
        _scrollFrom = scrollFrom;
        _scrollTo = scrollTo;
    }

    public int getScrollTo() {
        return _scrollTo;
    }

    public void apply(int scroll) {
        float fraction;

        if (scroll <= _scrollFrom) {
            fraction = scroll >= _scrollTo ? 1f : 0f;
        } else if (scroll >= _scrollTo) {
            fraction = 1f;
        } else {
            fraction = (float) (scroll - _scrollFrom) / (_scrollTo - _scrollFrom);
        }

        _apply(fraction);
    }

    protected abstract void _apply(float fraction);
}
