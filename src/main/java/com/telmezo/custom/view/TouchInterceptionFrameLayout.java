package com.telmezo.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that lets a listener take over drags from its children (modelled on
 * TouchInterceptionFrameLayout of android-observablescrollview, Apache-2.0). When the listener
 * gives a drag up midway, the rest of the gesture goes to the child under the finger, starting
 * with a synthetic ACTION_DOWN.
 */
public class TouchInterceptionFrameLayout extends FrameLayout {

    public interface TouchInterceptionListener {

        /**
         * Called on each move before a drag starts; diffs are from the ACTION_DOWN point.
         */
        boolean shouldInterceptTouchEvent(MotionEvent ev, float diffX, float diffY);

        /**
         * A drag starts at this event.
         */
        void onDownMotionEvent(MotionEvent ev);

        /**
         * Diffs are from the point where the drag started. Returning false ends the drag and hands
         * the rest of the gesture to the children.
         */
        boolean onMoveMotionEvent(MotionEvent ev, float diffX, float diffY);

        void onUpOrCancelMotionEvent(MotionEvent ev);
    }

    private TouchInterceptionListener _listener;
    private float _downX;
    private float _downY;
    private boolean _dragging;
    private View _handOffTarget;

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollInterceptionListener(TouchInterceptionListener listener) {
        _listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_listener == null) {
            return false;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _reset(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && _shouldStartDrag(ev)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (_listener == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the gesture: keep it, a drag may follow
                _reset(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                if (_handOffTarget != null) {
                    _dispatch(_handOffTarget, ev, MotionEvent.ACTION_MOVE);
                } else if (_dragging) {
                    if (!_listener.onMoveMotionEvent(ev, ev.getX() - _downX, ev.getY() - _downY)) {
                        _dragging = false;
                        _listener.onUpOrCancelMotionEvent(ev);
                        _handOffTarget = _childAt(ev.getX(), ev.getY());

                        if (_handOffTarget != null) {
                            _dispatch(_handOffTarget, ev, MotionEvent.ACTION_DOWN);
                        }
                    }
                } else {
                    _shouldStartDrag(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_handOffTarget != null) {
                    _dispatch(_handOffTarget, ev, ev.getActionMasked());
                } else if (_dragging) {
                    _listener.onUpOrCancelMotionEvent(ev);
                }

                _dragging = false;
                _handOffTarget = null;
                break;

            default:
                break;
        }

        return true;
    }

    private void _reset(MotionEvent ev) {
        _downX = ev.getX();
        _downY = ev.getY();
        _dragging = false;
        _handOffTarget = null;
    }

    private boolean _shouldStartDrag(MotionEvent ev) {
        if (_listener.shouldInterceptTouchEvent(ev, ev.getX() - _downX, ev.getY() - _downY)) {
            // Later diffs are measured from here
            _downX = ev.getX();
            _downY = ev.getY();
            _dragging = true;
            _listener.onDownMotionEvent(ev);
        }

        return _dragging;
    }

    private View _childAt(float x, float y) {
        x += getScrollX();
        y += getScrollY();

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);

            if (child.getVisibility() == VISIBLE
                    && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }

        return null;
    }

    private void _dispatch(View child, MotionEvent ev, int action) {
        MotionEvent event = MotionEvent.obtainNoHistory(ev);
        event.setAction(action);
        event.offsetLocation(getScrollX() - child.getLeft(), getScrollY() - child.getTop());
        child.dispatchTouchEvent(event);
        event.recycle();
    }
}
