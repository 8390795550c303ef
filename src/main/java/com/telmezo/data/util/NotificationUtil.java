/*
 * Shows a string resource as a short toast in the given context.
 */
package com.telmezo.data.util;

import android.content.Context;
import android.widget.Toast;

public final class NotificationUtil {

    private NotificationUtil() {}

    public static void notify(Context context, int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }
}
