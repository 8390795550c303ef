/*
 * SeekBar that, after its normal drawing, paints a small rectangle at each mark position along the
 * track. The mark size is given in dp and converted with the display density. Positions use the
 * same scale as getMax() and are placed proportionally between the left and right padding,
 * vertically centred in the padded height. The paint keeps Paint's default black until
 * setMarksTint is called.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar drawing small ticks on its track at given positions (same unit as getMax()).
 */
public class MarkedSeekBar extends SeekBar {

    private static final float MARK_WIDTH_DP = 2f;
    private static final float MARK_HEIGHT_DP = 8f;

    private final Paint _markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] _marks;

    public MarkedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null or an empty array removes the marks.
     */
    public void setMarks(int[] marks) {
        _marks = marks;
        invalidate();
    }

    public void setMarksTint(int color) {
        _markPaint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int max = getMax();

        // A max of zero or less would make the division by max below meaningless, so in that case
        // no marks are drawn.
        if (_marks == null || max <= 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float halfWidth = MARK_WIDTH_DP * density / 2f;
        float halfHeight = MARK_HEIGHT_DP * density / 2f;
        int left = getPaddingLeft();
        int track = getWidth() - left - getPaddingRight();
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int mark : _marks) {
            // Marks outside 0..max are skipped rather than clamped to an end of the track.
            if (mark < 0 || mark > max) {
                continue;
            }

            // For example, a 332px-wide bar with 16px padding on each side has a 300px track, so
            // mark 25 of max 100 lands at x = 16 + 75 = 91.
            float x = left + track * ((float) mark / max);
            canvas.drawRect(x - halfWidth, cy - halfHeight, x + halfWidth, cy + halfHeight, _markPaint);
        }
    }
}
