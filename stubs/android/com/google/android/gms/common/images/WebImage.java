/* Stand-in for the Google Cast framework (a device), which is not served here: an image of a media (not kept). */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    public WebImage(Uri url) {
    }
}
