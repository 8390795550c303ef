/* Stand-in for the Google Cast framework (a device), which is not served here: the metadata of a cast media. */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    public static final String KEY_ALBUM_ARTIST = "com.google.android.gms.cast.metadata.ALBUM_ARTIST";
    public static final String KEY_RELEASE_DATE = "com.google.android.gms.cast.metadata.RELEASE_DATE";

    private final Map<String, Object> _values = new HashMap<>();

    /** The media type is not kept. */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        _values.put(key, value);
    }

    public String getString(String key) {
        Object value = _values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putDate(String key, Calendar value) {
        _values.put(key, value);
    }

    /** Images are not kept: the receiver stand-in shows nothing. */
    public void addImage(WebImage image) {
    }
}
