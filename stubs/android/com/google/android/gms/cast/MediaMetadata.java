/* Stand-in for the Google Cast framework (a device), which is not served here: the metadata of a cast media (not
   kept: the receiver stand-in shows nothing). */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.Calendar;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    public static final String KEY_ALBUM_ARTIST = "com.google.android.gms.cast.metadata.ALBUM_ARTIST";
    public static final String KEY_RELEASE_DATE = "com.google.android.gms.cast.metadata.RELEASE_DATE";

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }

    public void putDate(String key, Calendar value) {
    }

    public void addImage(WebImage image) {
    }
}
