/* Stand-in for the Google Cast framework (a device), which is not served here: the app's options, named in the manifest meta-data. */
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
