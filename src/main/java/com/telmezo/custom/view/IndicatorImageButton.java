/*
 * An ImageButton that can paint a filled red dot near its top-right corner over its normal
 * drawing, switched on and off by setIndicator. The paint, radius and position are created on the
 * first draw with the indicator on and then reused. The on/off flag is kept across state save and
 * restore.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.custom.prod.app_52443.R;

public class IndicatorImageButton extends ImageButton {

    private boolean _indicatorEnabled;
    private float _indicatorSize;
    private float _indicatorX;
    private float _indicatorY;
    private Paint _indicatorPaint;

    public IndicatorImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IndicatorImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorImageButton(Context context) {
        super(context);
    }

    public void setIndicator(boolean enabled) {
        _indicatorEnabled = enabled;
        // postInvalidate rather than invalidate, so this may be called off the UI thread.
        postInvalidate();
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);

        if(_indicatorEnabled) {
            _initIndicator(canvas);
            canvas.drawCircle(_indicatorX, _indicatorY, _indicatorSize, _indicatorPaint);
        }
    }

    private void _initIndicator(Canvas canvas) {
        // Returns after the first call, so the position taken from the canvas width is not
        // recomputed if the button is later resized.
        if(_indicatorPaint != null) return;

        Resources resources = getResources();
        _indicatorSize = resources.getDimension(R.dimen.button_indicator_size);
        int indicatorColor = ContextCompat.getColor(getContext(), R.color.material_red_900);

        _indicatorPaint = new Paint();
        _indicatorPaint.setColor(indicatorColor);
        _indicatorPaint.setStyle(Paint.Style.FILL);
        _indicatorPaint.setAntiAlias(true);

        // The size dimension is used as the circle's radius; with a 100px canvas, radius 8 and
        // margin 4, the centre lands at x 88, y 4.
        _indicatorX = canvas.getWidth() - _indicatorSize - resources.getDimension(R.dimen.button_indicator_margin);
        _indicatorY = resources.getDimension(R.dimen.button_indicator_margin);
    }

    @Override public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superInstanceState", super.onSaveInstanceState());
        bundle.putBoolean("indicatorEnabled", _indicatorEnabled);
        return bundle;
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle did not come from this class's onSaveInstanceState, so it
        // goes to the superclass untouched.
        if(!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        _indicatorEnabled = bundle.getBoolean("indicatorEnabled");
        super.onRestoreInstanceState(bundle.getParcelable("superInstanceState"));
    }
}
