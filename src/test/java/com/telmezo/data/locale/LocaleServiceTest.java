/*
 * Checks how LocaleService derives the contents language and country, the device country and the
 * culture from the device locale, the SIM network country and the user's preferences, and which
 * change events it publishes on three bus queues. The first test uses the service the app built
 * and sets the device locale with Robolectric qualifiers. The second builds its own service over a
 * separate preferences file. It walks a table of cases in order, since one case relies on the
 * device country an earlier case left behind.
 */
package com.telmezo.data.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.telmezo.TestApp;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.CountryChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.LanguageChangeEvent;
import com.telmezo.data.managers.PreferencesManager;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * LocaleService as the app builds it: contents language/country, device country and culture.
 */
public class LocaleServiceTest extends TestApp {

    private ShadowTelephonyManager _sim() {
        // Robolectric's shadow of the telephony service, used to set the SIM's network country and
        // phone type.
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void followsTheDeviceAndTheUserAndPublishesChanges() {
        LocaleService locale = get(playback, "_localeService");
        // Each TestObserver records every event, so values().get(n) is the n-th change on that
        // queue.
        TestObserver<LanguageChangeEvent> languages = bus.queue(EventQueues.LOCALE_CONTENTS_LANGUAGE_CHANGE).test();
        TestObserver<CountryChangeEvent> contents = bus.queue(EventQueues.LOCALE_CONTENTS_COUNTRY_CHANGE).test();
        TestObserver<CountryChangeEvent> device = bus.queue(EventQueues.LOCALE_DEVICE_COUNTRY_CHANGE).test();

        // The device moves to France: its language is still followed (nothing chosen by the user).
        RuntimeEnvironment.setQualifiers("fr-rFR");
        _sim().setNetworkCountryIso("fr");
        // check() reads the device state again and publishes what changed.
        locale.check();
        assertEquals("fr", languages.values().get(0).getLanguage());
        assertEquals("FR", contents.values().get(0).getCountry());
        assertEquals("FR", device.values().get(0).getCountry());
        assertEquals("FR", locale.getDeviceCountry());
        // Nothing chosen by the user is stored, so the language above came from the device.
        assertNull(prefs.getContentsLanguage());

        // The user's choice wins, followed as it changes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("spContentsLanguage", "it").putString("spContentsCountry", "IT").apply();
        // idle() runs the pending main-thread work so the preference change reaches the service
        // before the checks.
        idle();
        assertEquals("it", languages.values().get(1).getLanguage());
        assertEquals("IT", contents.values().get(1).getCountry());
        // A user choice changes only the contents queues; the device country was published once
        // and stays so.
        assertEquals(1, device.valueCount());
    }

    @Test
    public void fallsBackFromTheSimToTheLastKnownAndTheLocale() {
        // A separate preferences file and buses keep the app's stored country and language out of
        // these cases.
        PreferencesManager prefs = new PreferencesManager(new EventBus(), app.getSharedPreferences("locale", 0));
        LocaleService locale = new LocaleService(app, new EventBus(), prefs);
        ShadowTelephonyManager sim = _sim();
        String[][] cases = {
            // qualifiers, SIM network country ("cdma": a CDMA phone), culture, device and contents country
            {"pt-rPT", "br", "pt_BR", "BR", "BR"},
            {"de-rIT", "", "it_IT", "BR", "BR"},
            {"de-rDE", "cdma", "en_US", null, "DE"},
            {"es-rMX", "cdma", "es_ES", null, "MX"},
        };
        // Cases run in order on one service: the second keeps BR because its empty SIM country
        // falls back to the device country the first case left.
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // A CDMA phone yields no device country, so the third and fourth cases expect null and
            // take the contents country from the locale's region.
            sim.setPhoneType(c[1].equals("cdma") ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM);
            sim.setNetworkCountryIso(c[1]);
            locale.check();
            // The qualifier string is the assertion message, naming the failing case.
            assertEquals(c[0], c[2], locale.getCulture());
            assertEquals(c[0], c[3], locale.getDeviceCountry());
            assertEquals(c[0], c[4], prefs.getContentsLastCountry());
            // The last contents language is the qualifier's language, for example pt from pt-rPT.
            assertEquals(c[0], c[0].substring(0, 2), prefs.getContentsLastLanguage());
        }
    }
}
