/*
 * A circular image button shows a play icon when paused and a pause icon when playing or
 * buffering, and it swaps its background for an animated spinner drawable while buffering. _init
 * reads xml attributes into the spinner, background and icon drawables, then puts the button in
 * PAUSED. Each state change goes through _setStateInternal, which sets the icon and background and
 * starts or stops the spinner. onVisibilityChanged stops the spinner when the button is hidden and
 * restarts it only when it is visible in BUFFERING.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

import com.telmezo.custom.R;
import com.telmezo.custom.common.PlayButton;

/**
 * Play button with circular shape.
 */
public class CircularPlayButton extends ImageButton implements PlayButton {

    /**
     * Null until _init calls setState, which is why that first call is not skipped as unchanged.
     */
    private PlayButton.State _state;

    private Drawable _backgroundDrawable;
    private Drawable _pauseIconDrawable;
    private Drawable _playIconDrawable;

    /**
     * Created in _init and used as the background only in BUFFERING; the other states keep it
     * stopped.
     */
    private CircularSpinnerDrawable _bufferingAnimation;


    // Methods

    /**
     * Constructor for code
     */
    public CircularPlayButton(Context context) {
        super(context);
        _init(context, null);
    }

    /**
     * Constructor for xml
     */
    public CircularPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context, attrs);
    }

    /**
     * Constructor for xml
     */
    public CircularPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init(context, attrs);
    }

    /**
     * Get current state.
     */
    public PlayButton.State getState() {
        return _state;
    }

    /**
     * Set state.
     */
    public void setState(PlayButton.State state, boolean animated) {
        // Ignore if the state is the same
        if(state == _state) {
            // Skipping an unchanged state avoids resetting drawables and restarting the spinner.
            return;
        }

        _setStateInternal(state);
    }

    /**
     * Set buffering animation color.
     */
    public void setBufferingForegroundColor(int color) {
        _bufferingAnimation.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Reapplying the current state sets the background again so the new tint takes effect at
        // once.
        _setStateInternal(getState());
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Guards calls that arrive while the spinner drawable has not yet been created.
        if(_bufferingAnimation == null) return;

        // Start the animation if state is BUFFERING and we're visible, otherwise stop it (by
        // doing this we don't consume CPU for a component which is not visible)
        if(getState() == PlayButton.State.BUFFERING && visibility == VISIBLE) {
            _bufferingAnimation.start();
        } else {
            _bufferingAnimation.stop();
        }
    }

    private void _setStateInternal(PlayButton.State state) {
        _state = state;

        switch (_state) {
            case PAUSED:
                setImageDrawable(_playIconDrawable);
                setBackground(_backgroundDrawable);

                // PAUSED and PLAYING differ only in the icon, and both stop the spinner.
                _bufferingAnimation.stop();

                break;

            case PLAYING:
                setImageDrawable(_pauseIconDrawable);
                setBackground(_backgroundDrawable);

                _bufferingAnimation.stop();

                break;

            case BUFFERING:
                setImageDrawable(_pauseIconDrawable);
                // The pause icon stays on top while the spinner becomes the background, so
                // buffering looks like playing with a moving ring.
                setBackground(_bufferingAnimation);

                _bufferingAnimation.start();

                break;
        }
    }

    private void _init(Context context, AttributeSet attrs) {
        // Get attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircularPlayButton, 0, 0);

        Resources resources = context.getResources();
        int bufferingBackgroundColor;
        int bufferingColor;
        float bufferingStrokeWidth;

        try {
            bufferingBackgroundColor = a.getColor(R.styleable.CircularPlayButton_cpbBufferingBackgroundColor, Color.TRANSPARENT);
            bufferingColor = a.getColor(R.styleable.CircularPlayButton_cpbBufferingColor, resources.getColor(com.telmezo.custom.prod.app_52443.R.color.accent));
            // The default width is 2dp in pixels, e.g. 2 * 3.0 density gives 6 px; the int cast
            // truncates before Math.round, so a value like 5.25 becomes 5.
            bufferingStrokeWidth = a.getDimensionPixelSize(R.styleable.CircularPlayButton_cpbBufferingStrokeWidth, Math.round((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics())));

            // The spinner is drawn in white and then tinted with bufferingColor through MULTIPLY,
            // so the white takes on exactly that color.
            _bufferingAnimation = new CircularSpinnerDrawable(resources.getColor(com.telmezo.custom.prod.app_52443.R.color.white), bufferingBackgroundColor, bufferingStrokeWidth);
            _bufferingAnimation.setColorFilter(bufferingColor, PorterDuff.Mode.MULTIPLY);

            if(a.getBoolean(R.styleable.CircularPlayButton_cpbCircularBackground, false)) {
                // The circular background attribute swaps the xml background for a circle using
                // the same stroke width as the spinner.
                _backgroundDrawable = new CircularDrawable(getDrawingCacheBackgroundColor(), false, bufferingStrokeWidth);
            } else {
                // Without the circular flag, the background comes from cpbBackground and is null
                // if that attribute is unset.
                _backgroundDrawable = a.getDrawable(R.styleable.CircularPlayButton_cpbBackground);
            }

            // Icons fall back to the white 36dp play and pause drawables when no resource ids are
            // given.
            _playIconDrawable = ResourcesCompat.getDrawable(resources, a.getResourceId(R.styleable.CircularPlayButton_cpbPlayIcon, com.telmezo.custom.prod.app_52443.R.drawable.ic_play_arrow_white_36dp), null);
            _pauseIconDrawable = ResourcesCompat.getDrawable(resources, a.getResourceId(R.styleable.CircularPlayButton_cpbPauseIcon, com.telmezo.custom.prod.app_52443.R.drawable.ic_pause_white_36dp), null);

        } finally {
            // Calling recycle in finally releases the TypedArray even if reading an attribute
            // throws.
            a.recycle();
        }

        // Set initial state
        setState(PlayButton.State.PAUSED, false);
    }
}
