package com.telmezo.custom.common;

import android.graphics.Color;

/**
 * Derives Material-like tones from a base (500) colour.
 */
public final class MaterialPaletteGenerator {

    private MaterialPaletteGenerator() {}

    /**
     * Shades above 500 darken the colour (700 keeps 75% of each channel), shades below 500 mix it
     * with white (100 is 80% white). Alpha is kept.
     */
    public static int getModifiedColor(int color, int shade) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        if (shade > 500) {
            float keep = Math.max(0f, 1f - (shade - 500) / 800f);
            r = Math.round(r * keep);
            g = Math.round(g * keep);
            b = Math.round(b * keep);
        } else if (shade < 500) {
            float white = (500 - Math.max(0, shade)) / 500f;
            r = Math.round(r + (255 - r) * white);
            g = Math.round(g + (255 - g) * white);
            b = Math.round(b + (255 - b) * white);
        }

        return Color.argb(Color.alpha(color), r, g, b);
    }
}
