package com.telmezo.custom.transition;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.telmezo.custom.view.TouchInterceptionFrameLayout;

/**
 * Maps vertical drags on the container to a ViewTransition: an upward drag advances it (collapses
 * the header) until its end, a downward drag takes it back once the pager's current page can't
 * scroll up any more. Past either end the rest of the drag goes to the page.
 */
public class ViewTransitionInterceptor implements TouchInterceptionFrameLayout.TouchInterceptionListener {

    private final ViewTransition _transition;
    private final ViewPager _pager;
    private final int _touchSlop;
    private int _dragStartScroll;

    public ViewTransitionInterceptor(ViewTransition transition, TouchInterceptionFrameLayout container, ViewPager pager) {
        _transition = transition;
        _pager = pager;
        _touchSlop = ViewConfiguration.get(container.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean shouldInterceptTouchEvent(MotionEvent ev, float diffX, float diffY) {
        if (Math.abs(diffY) <= _touchSlop || Math.abs(diffY) <= Math.abs(diffX)) {
            return false;
        }

        if (diffY < 0) {
            return _transition.getScroll() < _transition.getMaxScroll();
        }

        return _transition.getScroll() > 0 && !_canScrollUp(_currentPage());
    }

    @Override
    public void onDownMotionEvent(MotionEvent ev) {
        _dragStartScroll = _transition.getScroll();
    }

    @Override
    public boolean onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
        int scroll = _dragStartScroll - Math.round(diffY);

        _transition.setScroll(scroll);

        return scroll >= 0 && scroll <= _transition.getMaxScroll();
    }

    @Override
    public void onUpOrCancelMotionEvent(MotionEvent ev) {
        // The transition stays where the drag left it
    }

    /**
     * The pager child covering the middle of the pager's visible area.
     */
    private View _currentPage() {
        if (_pager == null) {
            return null;
        }

        int middle = _pager.getScrollX() + _pager.getWidth() / 2;

        for (int i = 0; i < _pager.getChildCount(); i++) {
            View child = _pager.getChildAt(i);

            if (!((ViewPager.LayoutParams) child.getLayoutParams()).isDecor
                    && child.getLeft() <= middle && middle < child.getRight()) {
                return child;
            }
        }

        return null;
    }

    private static boolean _canScrollUp(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (view.canScrollVertically(-1)) {
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                if (_canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }
}
