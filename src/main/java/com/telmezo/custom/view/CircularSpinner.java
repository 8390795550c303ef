/*
 * A plain view whose background is an animated circular spinner drawable, built from xml colors
 * and border width, that runs only while the view is visible and attached. The code-only
 * constructor reads no attributes, so the drawable stays null, and each lifecycle hook checks for
 * that before starting or stopping it.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.telmezo.custom.R;

/**
 * Customizable spinner with circular shape.
 */
public class CircularSpinner extends View {

    private int _fgColor;
    private int _bgColor;
    private int _borderWidth;

    /**
     * Null when the view is created from code; the two xml constructors build it in
     * _initFromAttributes.
     */
    private CircularSpinnerDrawable _drawableProgress;

    /**
     * Constructor for code.
     */
    public CircularSpinner(Context context) {
        super(context);
    }

    /**
     * Constructor for XML.
     */
    public CircularSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initFromAttributes(attrs);
    }

    /**
     * Constructor for XML.
     */
    public CircularSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initFromAttributes(attrs);

    }

    /**
     * Init from XML attributes.
     */
    private void _initFromAttributes(AttributeSet attrs) {
        // Get attributes
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircularSpinner, 0, 0);

        Resources resources = getResources();

        try {
            _fgColor = a.getColor(R.styleable.CircularSpinner_csForegroundColor,
                    ContextCompat.getColor(getContext(), com.telmezo.custom.prod.app_52443.R.color.accent)
            );

            _bgColor = a.getColor(R.styleable.CircularSpinner_csBackgroundColor, Color.TRANSPARENT);

            // The border defaults to 4dp in pixels, e.g. 4 * 2.0 density gives 8 px; fractional
            // pixel values are truncated by the int cast.
            _borderWidth = a.getDimensionPixelSize(R.styleable.CircularSpinner_csBorderWidth,
                Math.round((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics())));

        } finally {
            a.recycle();
        }

        _drawableProgress = new CircularSpinnerDrawable(_fgColor, _bgColor, _borderWidth);

        setBackground(_drawableProgress);

        // A view inflated as invisible or gone keeps the spinner stopped until onVisibilityChanged
        // or onAttachedToWindow sees it visible.
        if(getVisibility() != VISIBLE) {
            return;
        }

        _drawableProgress.start();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if(_drawableProgress == null) return;

        // Start the animation if we're visible, otherwise stop it (by doing this we don't consume
        // CPU for a component which is not visible)
        if(visibility == VISIBLE) {
            _drawableProgress.start();
        } else {
            _drawableProgress.stop();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(_drawableProgress == null) return;

        // Reattaching restarts the animation stopped in onDetachedFromWindow, but only if the view
        // is currently visible.
        if(getVisibility() != VISIBLE) {
            return;
        }

        _drawableProgress.start();
    }


    /**
     * @inheritDoc
     */
    @Override
    protected void onDetachedFromWindow() {
        // Ensure to stop animation on detachment
        if(_drawableProgress != null) {
            // Stopping before super detaches keeps the drawable from animating for a view that is
            // no longer in a window.
            _drawableProgress.stop();
        }

        super.onDetachedFromWindow();
    }

    public void setForegroundColor(int color) {
        // Tints the spinner with MULTIPLY, so the result is the product of the drawable's colors
        // and this color rather than a replacement.
        _drawableProgress.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
