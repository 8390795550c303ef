package com.telmezo.data.managers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PreferenceChangeEvent;
import com.telmezo.data.models.AdConfig;
import com.telmezo.data.models.Episode;
import com.telmezo.data.parsers.AdConfigJsonParser;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.SerializationUtil;
import com.telmezo.data.util.StringUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to load and set user settings, properties and everything which 
 * may need to be persistent (data).
 */
@SuppressLint("ApplySharedPref")
public class PreferencesManager {

    
    
    // ---------------------------------------------------------------------------------------------
    // - Internals properties
    // ---------------------------------------------------------------------------------------------
    
    private static final String INSTALL_UUID = "installUUID";
    /**
     * Changing any of these key strings orphans the values already stored under the old key.
     */
    private static final String INSTALL_UUID_LAST_REFRESH = "installUUIDLastRefresh";
    private static final String INSTALL_TIMESTAMP = "installTimestamp";
    private static final String ADS_CONFIG = "spAdsConfig";
    private static final String ADS_CONFIG_LAST_CHECK = "spAdsConfigLastCheck";
    private static final String ADS_CONFIG_LAST_COUNTRY = "spAdsConfigLastCountry";
    private static final String ADS_ADVERTISING_ID = "spAdsAdvertisingId";
    private static final String PLAYBACK_PERSISTENCY_EPISODE = "spPlaybackPersistencyEpisode";
    private static final String PLAYBACK_PERSISTENCY_CONTAINER = "spPlaybackPersistencyContainer";
    private static final String PLAYBACK_CONTINUOUS = "spPlaybackContinuous";
    private static final String PLAYBACK_SPEED = "spPlaybackSpeed";
    private static final String CONTENTS_COUNTRY = "spContentsCountry";
    private static final String CONTENTS_LAST_COUNTRY = "spContentsLastCountry";
    private static final String CONTENTS_LANGUAGE = "spContentsLanguage";
    private static final String CONTENTS_LAST_LANGUAGE = "spContentsLastLanguage";
    private static final String LAST_SYNCED_PLAYS = "spLastSyncPlays";
    private static final String DEVICE_LAST_COUNTRY = "spDeviceLastCountry";
    private static final String DEVICE_LAST_CULTURE = "spDeviceLastCulture";
    
    /**
     * 30 days expressed in milliseconds.
     */
    private static final long INSTALL_UUID_REFRESH_MAX_DELAY = 30 * DateUtils.DAY_IN_MILLIS;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferencesManager.class);

    
    
    // ---------------------------------------------------------------------------------------------
    // - Properties
    // ---------------------------------------------------------------------------------------------
    
    protected final EventBus _bus;
    protected final SharedPreferences _preferences;

    /**
     * Publishes PREFERENCE_CHANGE for every changed key. SharedPreferences holds its listeners
     * weakly: keep this one referenced.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener _changeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key != null) {
                    _bus.publish(EventQueues.PREFERENCE_CHANGE, PreferenceChangeEvent.create(key));
                }
            }
        };
    
    
    
    // ---------------------------------------------------------------------------------------------
    // - Constructor
    // ---------------------------------------------------------------------------------------------
    
    public PreferencesManager(
        EventBus bus,
        SharedPreferences preferences
    ) {
        _bus = bus;
        _preferences = preferences;
        preferences.registerOnSharedPreferenceChangeListener(_changeListener);
    }
    
    
    
    // ---------------------------------------------------------------------------------------------
    // - Public interface
    // ---------------------------------------------------------------------------------------------
    
    /**
     * Return the install UUID
     */
    public String getInstallUUID() {
        return _preferences.getString(INSTALL_UUID, null);
    }
    
    /**
     * The UUID and its refresh time are written in one edit, so they are stored together.
     */
    public void setInstallUUID(String uuid, long refreshAt) {
        _preferences
            .edit()
            .putString(INSTALL_UUID, uuid)
            .putLong(INSTALL_UUID_LAST_REFRESH, refreshAt)
            .apply()
        ;
    }
    
    public void refreshInstallUUIDIfNeeded() {
        // Time comes from the main-thread scheduler's clock rather than
        // System.currentTimeMillis().
        long now = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS);
        long lastRefresh = _preferences.getLong(INSTALL_UUID_LAST_REFRESH, 0);
        
        // With no stored refresh, lastRefresh is 0, so a first call always generates a UUID.
        // Example: refreshed at day 0, a new one is generated from day 30 on.
        if(lastRefresh + INSTALL_UUID_REFRESH_MAX_DELAY <= now) {
            setInstallUUID(UUID.randomUUID().toString(), now);
        }
    }
    
    /**
     * Return install timestamp.
     */
    public long getInstallTimestamp() {
        return _preferences.getLong(INSTALL_TIMESTAMP, 0);
    }
    
    public void setInstallTimestamp(long timestamp) {
        _preferences
            .edit()
            .putLong(INSTALL_TIMESTAMP, timestamp)
            .apply()
        ;
    }

    /**
     * Get the AdConfig instance, if already stored.
     */
    public AdConfig getAdConfig() {
        String value = _preferences.getString(ADS_CONFIG, null);

        if (value == null) {
            return null;
        }

        try {
            // A stored value that no longer parses as JSON is removed, so later calls return null
            // without failing again.
            return AdConfigJsonParser.DECODER.decode(new JSONObject(value));
        } catch (JSONException e) {
            // Cleaning the corrupted preference here will prevent from getting
            // the same error a second time
            _preferences.edit().remove(ADS_CONFIG).apply();

            return null;
        }
    }

    /**
     * Store the AdConfig to preferences.
     */
    public void setAdConfig(AdConfig config) {
        try {
            JSONObject out = AdConfigJsonParser.ENCODER.encode(config);

            // When the encoder yields null, nothing is written and any previous config remains.
            if (out != null) {
                _preferences.edit().putString(ADS_CONFIG, out.toString()).apply();
            }
        } catch (JSONException e) {
            LOGGER.error("Unable to save ad config. Message: " + e.getMessage());
        }
    }

    /**
     * Get the ad config update timestamp.
     */
    public long getAdConfigLastCheck() {
        return _preferences.getLong(ADS_CONFIG_LAST_CHECK, 0);
    }

    /**
     * Store the ad config update timestamp.
     */
    public void setAdConfigLastCheck(long timestamp) {
        _preferences.edit().putLong(ADS_CONFIG_LAST_CHECK, timestamp).apply();
    }

    /**
     * Returns the country code stored at the last ads config update.
     */
    public String getAdConfigLastCountry() {
        return _preferences.getString(ADS_CONFIG_LAST_COUNTRY, null);
    }

    /**
     * Stores the current country code as ads config updated.
     */
    public void setAdConfigLastCountry(String country) {
        _preferences.edit().putString(ADS_CONFIG_LAST_COUNTRY, country).apply();
    }

    /**
     * Get cached advertising ID.
     */
    public String getAdAdvertisingId() {
        return _preferences.getString(ADS_ADVERTISING_ID, null);
    }

    /**
     * Cache the current advertising ID.
     */
    public void setAdAdvertisingId(String id) {
        _preferences.edit().putString(ADS_ADVERTISING_ID, id).apply();
    }

    /**
     * Get the latest played episode (used for playback persistency)
     */
    public Episode getPlaybackLastEpisode() {
        try {
            // Any deserialization failure, including a class mismatch on the cast, clears the
            // stored episode and yields null.
            return (Episode) SerializationUtil.deserializeBase64(_preferences.getString(PLAYBACK_PERSISTENCY_EPISODE, null));
        } catch (Exception e) {
            // Cleaning the corrupted preference here will prevent from getting
            // the same error a second time
            _preferences.edit().remove(PLAYBACK_PERSISTENCY_EPISODE).apply();

            return null;
        }
    }
    
    /**
     * Set latest played episode (playback persistency)
     */
    public void setPlaybackLastEpisode(Episode episode) {
        try {
            _preferences
                .edit()
                .putString(PLAYBACK_PERSISTENCY_EPISODE, SerializationUtil.serializeBase64(episode))
                .commit();
        } catch (Exception e) {
            LOGGER.error("Unable to save playback last episode. Message: " + e.getMessage());
        }
    }

    /**
     * Get the latest played container (used for playback persistency)
     */
    public Object getPlaybackLastContainer() {
        try {
            // The container's type is not checked here. Callers must cast and handle whatever was
            // stored.
            return SerializationUtil.deserializeBase64(_preferences.getString(PLAYBACK_PERSISTENCY_CONTAINER, null));
        } catch (Exception e) {
            // Cleaning the corrupted preference here will prevent from getting
            // the same error a second time
            _preferences.edit().remove(PLAYBACK_PERSISTENCY_CONTAINER).apply();

            return null;
        }
    }

    /**
     * Set latest played container (playback persistency)
     */
    public void setPlaybackLastContainer(Object container) {
        try {
            _preferences
                .edit()
                .putString(PLAYBACK_PERSISTENCY_CONTAINER, SerializationUtil.serializeBase64(container))
                .commit();
        } catch (Exception e) {
            LOGGER.error("Unable to save playback last container. Message: " + e.getMessage());
        }
    }
    
    /**
     * Wether playback continuous mode is enabled or not
     */
    public boolean isPlaybackContinuousEnabled() {
        // Defaults to enabled when the user never set it.
        return _preferences.getBoolean(PLAYBACK_CONTINUOUS, true);
    }
    
    /**
     * Return the last playback speed set by user
     */
    public float getPlaybackSpeed() {
        // Defaults to normal speed (1.0) when never set.
        return _preferences.getFloat(PLAYBACK_SPEED, 1.0f);
    }
    
    /**
     * Get the contents country code
     */
    public String getContentsCountry() {
        return _preferences.getString(CONTENTS_COUNTRY, null);
    }
    
    /**
     * Get the latest refreshed contents country code
     */
    public String getContentsLastCountry() {
        return _preferences.getString(CONTENTS_LAST_COUNTRY, null);
    }
    
    /**
     * Set the last refreshed contents country code
     */
    public void setContentsLastCountry(String value) {
        // Unchanged values cause no write. Null and empty both remove the key, so the getter
        // returns null, never an empty string.
        if(ObjectUtil.safeEquals(value, _preferences.getString(CONTENTS_LAST_COUNTRY, null))) {
            return;
        }
        
        if(StringUtil.isEmpty(value)) {
            _preferences.edit().remove(CONTENTS_LAST_COUNTRY).apply();
        } else {
            _preferences.edit().putString(CONTENTS_LAST_COUNTRY, value).apply();
        }
    }

    /**
     * Get the last device country (if any)
     */
    public String getDeviceLastCountry() {
        return _preferences.getString(DEVICE_LAST_COUNTRY, null);
    }

    /**
     * Set the last device country
     */
    public void setDeviceLastCountry(String value) {
        // Same rule as setContentsLastCountry: skip if unchanged, remove on null or empty.
        if(ObjectUtil.safeEquals(value, _preferences.getString(DEVICE_LAST_COUNTRY, null))) {
            return;
        }

        if(StringUtil.isEmpty(value)) {
            _preferences.edit().remove(DEVICE_LAST_COUNTRY).apply();
        } else {
            _preferences.edit().putString(DEVICE_LAST_COUNTRY, value).apply();
        }
    }

    /**
     * Get the last detected device culture (if any)
     */
    public String getDeviceLastCulture() {
        return _preferences.getString(DEVICE_LAST_CULTURE, null);
    }

    /**
     * Set the last device culture
     */
    public void setDeviceLastCulture(String value) {
        // Same rule as setContentsLastCountry: skip if unchanged, remove on null or empty.
        if(ObjectUtil.safeEquals(value, _preferences.getString(DEVICE_LAST_CULTURE, null))) {
            return;
        }

        if(StringUtil.isEmpty(value)) {
            _preferences.edit().remove(DEVICE_LAST_CULTURE).apply();
        } else {
            _preferences.edit().putString(DEVICE_LAST_CULTURE, value).apply();
        }
    }

    /**
     * Get the contents language code
     */
    public String getContentsLanguage() {
        return _preferences.getString(CONTENTS_LANGUAGE, null);
    }
    
    /**
     * Get the latest refreshed contents language
     */
    public String getContentsLastLanguage() {
        return _preferences.getString(CONTENTS_LAST_LANGUAGE, null);
    }
    
    /**
     * Set the last refreshed contents language code
     */
    public void setContentsLastLanguage(String value) {
        // Same rule as setContentsLastCountry: skip if unchanged, remove on null or empty.
        if(ObjectUtil.safeEquals(value, _preferences.getString(CONTENTS_LAST_LANGUAGE, null))) {
            return;
        }
        
        if(StringUtil.isEmpty(value)) {
            _preferences.edit().remove(CONTENTS_LAST_LANGUAGE).apply();
        } else {
            _preferences.edit().putString(CONTENTS_LAST_LANGUAGE, value).apply();
        }
    }
    
    /**
     * Set the timestamp of the latest plays synchronization
     */
    public void setLastSyncPlayedEpisodes(long timestamp) {
        // Written with commit(), so the timestamp is persisted before returning.
        _preferences.edit().putLong(LAST_SYNCED_PLAYS, timestamp).commit();
    }
    
    /**
     * Returns the timestamp of the latest played episodes synchronization
     */
    public long getLastSyncPlayedEpisodes() {
        // 0 means no synchronization has been recorded.
        return _preferences.getLong(LAST_SYNCED_PLAYS, 0);
    }
}
