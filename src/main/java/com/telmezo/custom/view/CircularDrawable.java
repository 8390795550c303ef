/*
 * Drawable that draws a single circle with one anti-aliased paint, either filled or stroked,
 * centred in its bounds and sized to the shorter side. Alpha and colour filter go straight to that
 * paint.
 */
package com.telmezo.custom.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A circle (filled or outlined) inscribed in the drawable's bounds.
 */
public class CircularDrawable extends Drawable {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularDrawable(int color, boolean filled, float strokeWidth) {
        _paint.setColor(color);
        _paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        _paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A stroke is centred on its path, so the radius shrinks by half the stroke width to keep
        // the stroke inside the bounds. For example, 40x30 bounds with a 4px stroke give a radius
        // of 15 - 2 = 13.
        float inset = _paint.getStyle() == Paint.Style.STROKE ? _paint.getStrokeWidth() / 2f : 0f;
        float radius = Math.min(b.width(), b.height()) / 2f - inset;

        // Bounds too small for the stroke give a zero or negative radius, and then nothing is
        // drawn.
        if (radius > 0) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, _paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The drawable is always reported as translucent, since everything outside the circle is
        // left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
