/*
 * ImageView that clips its normal drawing to the largest circle centred in the view and then
 * strokes a border circle on top. The border paint starts transparent, so no border shows until
 * setBorderColor is given a visible colour.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView clipped to a circle, with an optional circular border (transparent by default).
 */
public class RoundedImageView extends ImageView {

    private static final float BORDER_DP = 2f;

    private final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _clip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(BORDER_DP * getResources().getDisplayMetrics().density);
        _borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setBorderColor(int color) {
        _borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);

        // The clip path is rebuilt on every draw, so it follows size changes without a separate
        // size-change hook.
        _clip.reset();
        _clip.addCircle(cx, cy, radius, Path.Direction.CW);

        int save = canvas.save();
        canvas.clipPath(_clip);
        super.onDraw(canvas);
        // Restoring the canvas drops the clip, so only the image content is rounded by it.
        canvas.restoreToCount(save);

        // The border radius is reduced by half the stroke width so the whole stroke lies inside
        // the image circle. For example, a 2dp stroke at density 2 is 4px wide, so the border is
        // drawn at the radius minus 2.
        canvas.drawCircle(cx, cy, radius - _borderPaint.getStrokeWidth() / 2f, _borderPaint);
    }
}
