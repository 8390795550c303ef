/*
 * Animated Drawable that draws a full ring with a 90-degree arc over it, both stroked with the
 * same width and round caps. While running, a Runnable scheduled through the drawable's callback
 * invalidates it about every 16 ms. draw() derives the arc's angle from the time since start(), so
 * one turn takes a second regardless of frame rate. When stopped, the arc is drawn at its starting
 * position at the top.
 */
package com.telmezo.custom.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Indeterminate spinner: an arc in the foreground colour turning over a ring in the background
 * colour. Both paints honour the drawable's ColorFilter and alpha.
 */
public class CircularSpinnerDrawable extends Drawable implements Animatable {

    private static final long FRAME_MS = 16;
    private static final long TURN_MS = 1000;
    private static final float SWEEP = 90f;

    private final Paint _fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This oval is reused on every draw, so no RectF is allocated per frame.
     */
    private final RectF _oval = new RectF();
    private boolean _running;
    private long _startTime;

    private final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            // _running is checked again because a tick that was already queued can still run after
            // stop(); it then neither redraws nor reschedules.
            if (_running) {
                invalidateSelf();
                // scheduleSelf works through the drawable's Callback, so without an attached
                // callback nothing is scheduled and the arc doesn't move.
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }
    };

    public CircularSpinnerDrawable(int fgColor, int bgColor, float strokeWidth) {
        _setup(_fgPaint, fgColor, strokeWidth);
        _setup(_bgPaint, bgColor, strokeWidth);
    }

    private static void _setup(Paint paint, int color, float strokeWidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The foreground stroke width insets the oval for both paints, which share the same width,
        // so neither stroke crosses the bounds.
        float inset = _fgPaint.getStrokeWidth() / 2f;
        float size = Math.min(b.width(), b.height());

        _oval.set(b.exactCenterX() - size / 2f + inset, b.exactCenterY() - size / 2f + inset,
                b.exactCenterX() + size / 2f - inset, b.exactCenterY() + size / 2f - inset);

        canvas.drawOval(_oval, _bgPaint);

        long elapsed = _running ? SystemClock.uptimeMillis() - _startTime : 0;
        // At elapsed 0 the angle is -90, which is the top, because Canvas angles run clockwise
        // from 3 o'clock. For example, 1250 ms gives 250 * 360 / 1000 - 90 = 0, which is the right
        // side.
        float angle = (elapsed % TURN_MS) * 360f / TURN_MS - 90f;

        canvas.drawArc(_oval, angle, SWEEP, false, _fgPaint);
    }

    @Override
    public void start() {
        // Repeated start() calls neither reset the start time nor queue a second tick.
        if (_running) {
            return;
        }

        _running = true;
        _startTime = SystemClock.uptimeMillis();
        scheduleSelf(_tick, _startTime + FRAME_MS);
    }

    @Override
    public void stop() {
        if (!_running) {
            return;
        }

        _running = false;
        unscheduleSelf(_tick);
        // One redraw after stopping puts the arc back at its rest position at the top.
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return _running;
    }

    @Override
    public void setAlpha(int alpha) {
        _fgPaint.setAlpha(alpha);
        _bgPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _fgPaint.setColorFilter(colorFilter);
        _bgPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
