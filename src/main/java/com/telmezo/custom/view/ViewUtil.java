/*
 * Static helpers that recolor standard and custom widgets with an app's branding colors. Most take
 * the primary color from UserApplication, progress-style and highlight elements take the accent,
 * and a null application falls back to the primary and accent color resources. Java picks the
 * overload by the argument's static type, so a specialized view passed as View or ImageView gets
 * that simpler treatment. On Lollipop and later tint lists are used; earlier releases get color
 * filters on the drawables or plain background colors.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmezo.custom.auth.TermsCheckBox;
import com.telmezo.custom.common.MaterialPaletteGenerator;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;

public class ViewUtil {

    /**
     * Disabled buttons are drawn at 40% opacity as well as ignoring input.
     */
    public static void setEnabled(ImageButton button, boolean isEnabled) {
        button.setEnabled(isEnabled);
        button.setAlpha(isEnabled ? 1.0f : 0.4f);
    }

    public static void applyColor(Context context, UserApplication application, ProgressBar progress) {
        int color = getAccentColor(context, application);
        ColorStateList colorState = ColorStateList.valueOf(color);

        // All three tint lists get the same single color, so the track, the secondary track and
        // the spinner match.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progress.setProgressTintList(colorState);
            progress.setSecondaryProgressTintList(colorState);
            progress.setIndeterminateTintList(colorState);
        } else {
            // Tint lists are unavailable here, so filter the drawables directly
            if (progress.getIndeterminateDrawable() != null) {
                progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // Only layered progress drawables are handled; SRC_IN keeps each layer's shape and
            // replaces its color.
            if (progress.getProgressDrawable() != null && progress.getProgressDrawable() instanceof LayerDrawable) {
                ((LayerDrawable)progress.getProgressDrawable())
                    .findDrawableByLayerId(android.R.id.progress)
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                ((LayerDrawable)progress.getProgressDrawable())
                    .findDrawableByLayerId(android.R.id.secondaryProgress)
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Seek bars use the primary color, unlike progress bars, and their marks are tinted on every
     * release.
     */
    public static void applyColor(Context context, UserApplication application, MarkedSeekBar seekbar) {
        int color = getPrimaryColor(context, application);
        ColorStateList colorState = ColorStateList.valueOf(color);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekbar.setProgressTintList(colorState);
            seekbar.setThumbTintList(colorState);
        } else {
            if (seekbar.getProgressDrawable() != null && seekbar.getProgressDrawable() instanceof LayerDrawable) {
                ((LayerDrawable)seekbar.getProgressDrawable())
                        .findDrawableByLayerId(android.R.id.progress)
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                ((LayerDrawable)seekbar.getProgressDrawable())
                        .findDrawableByLayerId(android.R.id.secondaryProgress)
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // Before Lollipop the thumb is filtered directly, as no thumb tint list is available
            // there.
            seekbar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        seekbar.setMarksTint(color);
    }

    public static void applyColor(Context context, UserApplication application, ImageButton imageButton) {
        int color = getPrimaryColor(context, application);
        // MULTIPLY scales the icon's pixels by the color: white areas take the color fully and
        // dark areas stay dark.
        imageButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public static void applyColor(Context context, UserApplication application, ImageView image) {
        int color = getPrimaryColor(context, application);
        image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public static void applyColor(Context context, UserApplication application, RoundedImageView image) {
        int color = getPrimaryColor(context, application);
        image.setBorderColor(color);
    }

    public static void applyColor(Context context, UserApplication application, CircularPlayButton playButton) {
        int color = getAccentColor(context, application);
        playButton.setBufferingForegroundColor(color);
    }

    public static void applyColor(Context context, UserApplication application, CircularSpinner spinner) {
        int color = getAccentColor(context, application);
        spinner.setForegroundColor(color);
    }

    public static void applyColor(Context context, UserApplication application, Button button) {
        int color = getAccentColor(context, application);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(color));

            // Below Android 6.0, toggle the enabled state so the new tint is applied
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                boolean prevEnabledState = button.isEnabled();
                button.setEnabled(!prevEnabledState);
                // Restoring the original value leaves the net enabled state unchanged.
                button.setEnabled(prevEnabledState);
            }

        } else {
            // Before Lollipop the background is replaced by a flat color rather than tinted.
            button.setBackgroundColor(color);
        }
    }

    public static void applyColor(Context context, UserApplication application, Toolbar toolbar) {
        int color = getPrimaryColor(context, application);
        toolbar.setBackgroundColor(color);
    }

    public static void applyColor(Context context, UserApplication application, TabLayout tabLayout) {
        int tabStripColor = getPrimaryColor(context, application);
        // The bar background uses the primary color and the selected-tab underline uses the
        // accent.
        tabLayout.setBackgroundColor(tabStripColor);

        int indicatorColor = getAccentColor(context, application);
        tabLayout.setSelectedTabIndicatorColor(indicatorColor);
    }

    public static void applyColor(Context context, UserApplication application, View view) {
        int color = getPrimaryColor(context, application);
        // A general fallback that paints the whole background, replacing any background drawable.
        view.setBackgroundColor(color);
    }

    public static void applyColor(Context context, UserApplication application, Window window) {
        // Does nothing below Lollipop, where the status bar color cannot be set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getPrimaryColorDark(context, application);
            window.setStatusBarColor(color);
        }
    }

    public static void applyColor(Context context, UserApplication application, SwipeRefreshLayout layout) {
        int color = getAccentColor(context, application);
        layout.setColorSchemeColors(color);
    }

    public static void applyColor(Context context, UserApplication application, TextView text) {
        int color = getPrimaryColor(context, application);
        text.setTextColor(color);
    }

    public static void applyLinksColor(Context context, UserApplication application, TextView text) {
        int color = getPrimaryColor(context, application);
        // Only link spans change; the plain text color is left as it is.
        text.setLinkTextColor(color);
    }

    public static void applyHighlightColor(Context context, UserApplication application, TextView text) {
        int color = getAccentColor(context, application);
        // Same target as the TextView applyColor, but with the accent instead of the primary.
        text.setTextColor(color);
    }

    public static void applyColor(Context context, UserApplication application, TermsCheckBox terms) {
        // Colors the check box nested inside the terms view, found by its id.
        CheckBox checkbox = terms.findViewById(R.id.terms_inner_checkbox);
        int color = getAccentColor(context, application);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkbox.setButtonTintList(ColorStateList.valueOf(color));
        } else {
            // TODO: fix colors
            checkbox.setBackgroundColor(color);
        }
    }

    public static int getPrimaryColor(Context context, UserApplication app) {
        // A null app selects the bundled resource color; applyColor on a Toolbar with a null app
        // paints it R.color.primary.
        return app != null ? app.getPrimaryColor() : ContextCompat.getColor(context, R.color.primary);
    }

    public static int getPrimaryColorDark(Context context, UserApplication app) {
        // Computed from the resolved primary color, so the status bar follows the same null
        // fallback.
        return MaterialPaletteGenerator.getModifiedColor(getPrimaryColor(context, app), 700);
    }

    public static int getAccentColor(Context context, UserApplication app) {
        return app != null ? app.getAccentColor() : ContextCompat.getColor(context, R.color.accent);
    }

}
