/*
 * Caches the app's UserApplicationData and the time of its last sync in the SharedPreferences
 * inherited from PreferencesManager. The data object is stored as one Base64 string made by
 * SerializationUtil and is read back the same way. The sync time is stored as a plain long. Both
 * setters write with apply(), so the disk write happens asynchronously, while later reads through
 * the same SharedPreferences see the new value at once.
 */
package com.telmezo.custom.preferences;

import android.content.SharedPreferences;

import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.util.SerializationUtil;

/**
 * PreferencesManager plus the app's data cache.
 */
public class CustomAppPreferencesManager extends PreferencesManager {

    /**
     * These are the keys of the two entries; renaming either one leaves values stored earlier
     * unreachable.
     */
    private static final String USER_APPLICATION_DATA = "spUserApplicationData";
    private static final String LAST_SYNC_CUSTOM_APP_DATA = "spLastSyncCustomAppData";

    public CustomAppPreferencesManager(EventBus bus, SharedPreferences preferences) {
        super(bus, preferences);
    }

    /**
     * Null when none is stored or it cannot be read back.
     */
    public UserApplicationData getUserApplicationData() {
        Object data = SerializationUtil.deserializeBase64(_preferences.getString(USER_APPLICATION_DATA, null));
        // The instanceof check also yields null for a null result or an object of another type, so
        // callers get either a UserApplicationData or null and never a ClassCastException.
        return data instanceof UserApplicationData ? (UserApplicationData) data : null;
    }

    public void setUserApplicationData(UserApplicationData data) {
        _preferences.edit().putString(USER_APPLICATION_DATA, SerializationUtil.serializeBase64(data)).apply();
    }

    public long getLastSyncCustomAppData() {
        // Returns 0 when no sync time has been stored yet.
        return _preferences.getLong(LAST_SYNC_CUSTOM_APP_DATA, 0);
    }

    public void setLastSyncCustomAppData(long timestamp) {
        _preferences.edit().putLong(LAST_SYNC_CUSTOM_APP_DATA, timestamp).apply();
    }
}
