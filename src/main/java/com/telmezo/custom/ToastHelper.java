/*
 * Shows a short toast with the given text; the private constructor blocks any instance of this
 * static helper.
 */
package com.telmezo.custom;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {

    private ToastHelper() {}

    public static void displayInfo(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
