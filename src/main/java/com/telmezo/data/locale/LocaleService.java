package com.telmezo.data.locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.CountryChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.LanguageChangeEvent;
import com.telmezo.data.events.PreferenceChangeEvent;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ArrayUtil;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.StringUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocaleService.class);

    private static final Locale DEFAULT_LOCALE = Locale.US;

    private static final Locale[] AVAILABLE_LOCALES = new Locale[]{Locale.US, Locale.ITALY, new Locale("es", "ES"), new Locale("pt", "BR")};

    private final Context _context;

    private final PreferencesManager _preferences;

    private final EventBus _bus;

    // Device country (from SIM card or last known)
    private String _deviceCountry;

    // Device culture (language + country from device locale)
    private String _deviceCulture;

    // Contents country (from SIM card, device locale or last known)
    private String _contentsCountry;

    // Preferred contents language (from device locale or last known)
    private String _contentsLanguage;

    /**
     * The subscription result is not kept, so the listener stays attached for as long as the bus
     * lives.
     */
    @SuppressLint("CheckResult")
    public LocaleService(Context context, EventBus bus, PreferencesManager preferences) {
        _context = context;
        _preferences = preferences;
        _bus = bus;

        // Set last known values
        _deviceCountry = _preferences.getDeviceLastCountry();
        _contentsCountry = _preferences.getContentsLastCountry();
        _contentsLanguage = _preferences.getContentsLastLanguage();
        _deviceCulture = _preferences.getDeviceLastCulture();

        // Recheck current values
        check();

        // Listen for preference changes
        _bus.queue(EventQueues.PREFERENCE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandlePreferenceChange());

        // Recheck whenever the app becomes active (the SIM or the locale may have changed)
        _bus.queue(EventQueues.APP_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new DefaultConsumer<AppStateChangeEvent>() {
                    @Override
                    protected void _accept(AppStateChangeEvent event) {
                        if (event.becameActive()) check();
                    }
                });
    }

    /**
     * Get the device culture in the following format: {language}_{country}.
     */
    public String getCulture() {
        return _deviceCulture;
    }

    /**
     * Get the device country (from SIM card or last known).
     */
    public String getDeviceCountry() {
        return _deviceCountry;
    }

    /**
     * Verify the state of all locale related parameters.
     */
    public void check() {
        _checkContentsLanguage();
        _checkContentsCountry();
        _checkDeviceCountry();
        _checkDeviceCulture();
    }

    /**
     * Verify the locale language status and notifies changes.
     */
    private void _checkContentsLanguage() {
        String contentsLanguage = _preferences.getContentsLanguage();

        // When the content language is not set, fallback to device language
        if (StringUtil.isEmpty(contentsLanguage)) {
            contentsLanguage = _getLanguageFromLocale();
        }

        // Abort if the language has not changed
        if (contentsLanguage.equals(_contentsLanguage)) {
            return;
        }

        LOGGER.info("Contents language changed from " + _contentsLanguage + " to " + contentsLanguage);

        // Notify the contents language has changed
        _contentsLanguage = contentsLanguage;
        _preferences.setContentsLastLanguage(contentsLanguage);
        _bus.publish(EventQueues.LOCALE_CONTENTS_LANGUAGE_CHANGE, LanguageChangeEvent.create(contentsLanguage));
    }

    /**
     * Verify the contents country and notifies changes.
     */
    private void _checkContentsCountry() {
        String contentsCountry = _preferences.getContentsCountry();

        // When the content country is not set, try to get it from the SIM card or the last known
        // saved state or fallback to device country
        if (StringUtil.isEmpty(contentsCountry)) {
            // Telephony falls back to the last stored contents country only when the network ISO
            // is empty. It returns null when there is no phone or it is CDMA.
            contentsCountry = _getCountryFromTelephony(_preferences.getContentsLastCountry());
        }
        if (StringUtil.isEmpty(contentsCountry)) {
            // This can be "" when the device locale has no country, and "" is then stored and
            // published like any other value.
            contentsCountry = _getCountryFromLocale();
        }

        // Abort if the country has not changed
        if (contentsCountry.equals(_contentsCountry)) {
            return;
        }

        LOGGER.info("Contents country changed from " + _contentsCountry + " to " + contentsCountry);
        _contentsCountry = contentsCountry;
        _preferences.setContentsLastCountry(contentsCountry);
        _bus.publish(EventQueues.LOCALE_CONTENTS_COUNTRY_CHANGE, CountryChangeEvent.create(contentsCountry));
    }

    /**
     * Verify the device country and notifies changes.
     */
    private void _checkDeviceCountry() {
        String country = _getCountryFromTelephony(_preferences.getDeviceLastCountry());

        // Abort if the country has not changed
        if (ObjectUtil.safeEquals(country, _deviceCountry)) {
            return;
        }

        LOGGER.info("Device country changed from " + _deviceCountry + " to " + country);

        // Notify the device country has changed
        _deviceCountry = country;
        _preferences.setDeviceLastCountry(country);
        _bus.publish(EventQueues.LOCALE_DEVICE_COUNTRY_CHANGE, CountryChangeEvent.create(country));
    }

    /**
     * Verify the device culture and notifies changes.
     */
    private void _checkDeviceCulture() {
        String deviceCulture = _getSupportedCultureFromLocale();

        // Abort if the device culture has not changed
        if (deviceCulture.equals(_deviceCulture)) {
            return;
        }

        LOGGER.info("Device culture changed from " + _deviceCulture + " to " + deviceCulture);

        // Store the new culture
        _deviceCulture = deviceCulture;
        // Unlike the other three values, a culture change is stored without publishing an event.
        _preferences.setDeviceLastCulture(deviceCulture);
    }

    /**
     * Get the most updated culture for the app, in the following format: {language}_{country}.
     * <p>
     * The most updated culture is retrieved from the device locale and, for
     * simplicity, we map only few languages, otherwise we fallback to English.
     */
    private String _getSupportedCultureFromLocale() {
        Locale locale = _context.getResources().getConfiguration().locale;

        if (locale == null) {
            return DEFAULT_LOCALE.toString();
        }

        // Locale equality also compares the variant. Fallbacks: "pt_PT" maps to "pt_BR" by
        // language, "de_IT" to "it_IT" by country, and "de_DE" to "en_US".
        if (ArrayUtil.contains(AVAILABLE_LOCALES, locale)) {
            // First try: find an exact match
            return locale.toString();
        } else {
            // Second try: find a culture with the same language
            for (Locale available : AVAILABLE_LOCALES) {
                if (available.getLanguage().equals(locale.getLanguage())) {
                    return available.toString();
                }
            }

            // Third try: find a culture with same country
            for (Locale available : AVAILABLE_LOCALES) {
                if (available.getCountry().equals(locale.getCountry())) {
                    return available.toString();
                }
            }

            // Fallback: return a default language/country combination
            return DEFAULT_LOCALE.toString();
        }
    }

    /**
     * Get the country from device Locale.
     */
    private String _getCountryFromLocale() {
        // Returns "" when the device locale has no country.
        return _context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Get the language from device Locale.
     */
    private String _getLanguageFromLocale() {
        return _context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Get the country code reading from the telephony service.
     * <p>
     * Be aware that the function may return NULL (no telephony service, no phone or a CDMA
     * phone) and you should handle this case in an appropriate way.
     */
    private String _getCountryFromTelephony(String fallback) {
        TelephonyManager telephony = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);

        // No phone or a CDMA phone returns null before the fallback is consulted, so the fallback
        // only covers an empty network ISO.
        if (telephony == null || telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            return null;
        }

        String country = telephony.getNetworkCountryIso();

        if (!StringUtil.isEmpty(country)) {
            // A fixed locale keeps upper-casing independent of the device language, for example
            // the Turkish dotless i.
            country = country.toUpperCase(Locale.ENGLISH);
        } else {
            country = fallback;
        }

        return country;
    }

    /**
     * Handle preference changes and check locale variations when needed.
     */
    private class HandlePreferenceChange extends DefaultConsumer<PreferenceChangeEvent> {

        @Override
        protected void _accept(PreferenceChangeEvent event) {
            // Only these two preference keys trigger rechecks, and they run on the main thread.
            // The device values are rechecked only by check().
            if ("spContentsCountry".equals(event.getName())) {
                _checkContentsCountry();
            } else if ("spContentsLanguage".equals(event.getName())) {
                _checkContentsLanguage();
            }
        }

    }

}
