package com.telmezo.data.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.LoadingActivity;
import com.telmezo.custom.ads.AudioAdBannerOnClick;
import com.telmezo.custom.ads.AudioAdBannerOnImpression;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.QueuedJobs;
import com.telmezo.data.events.ApplicationStartedEvent;
import com.telmezo.data.events.AudioAdAudioEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.locale.LocaleService;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.queues.QueuesManager;
import com.telmezo.data.repositories.EpisodeRepository;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Audio ads in the app as it runs (real Application and DI, behind the licence check) against the stand-in's ads server. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final long SIX_HOURS = 6 * 3600 * 1000L;

    private final BackendStub _backend = BackendStub.start();
    private final Context _app = RuntimeEnvironment.getApplication();
    private PlaybackManager _playback;
    private AdsManager _ads;
    private PreferencesManager _prefs;
    private EventBus _bus;
    /** The stand-in's tracking hits before this test (the stand-in lives on across tests). */
    private int _hitsBefore;

    @Before
    public void setUp() throws Exception {
        _playback = get(get(_app, "_playbackPersistency"), "_playbackManager");
        _ads = get(_playback, "_adsManager");
        _prefs = get(_ads, "_preferences");
        _bus = get(_app, "_bus");
        _hitsBefore = _backend.trackingHits().length();
    }

    /** Fetched at start; then refreshed when 6 hours old (over a restart) or when the device country changes. */
    @Test
    public void configIsFetchedAtStartAndRefreshedWhenOldOrTheCountryChanges() throws Exception {
        assertNull(_prefs.getAdConfig());
        ActivityController<LoadingActivity> launcher = _start();
        assertTrue(_prefs.getAdConfig().getEnabled());
        assertFalse(_prefs.getAdConfig().isClientEU());
        final long now = System.currentTimeMillis();
        assertTrue(now - _prefs.getAdConfigLastCheck() < 60000);

        AdsManager restarted = _restart(now - SIX_HOURS + 60000);
        _setNetwork(false, true);
        _setNetwork(true, true);
        assertEquals(now - SIX_HOURS + 60000, (long) get(restarted, "_lastConfigCheck"));

        _restart(now - SIX_HOURS - 60000);
        launcher.pause().stop();
        launcher.start();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _prefs.getAdConfigLastCheck() >= now;
            }
        });

        shadowOf((TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("pt");
        ((LocaleService) get(_ads, "_locale")).check();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "PT".equals(_prefs.getAdConfigLastCountry());
            }
        });
    }

    /** Read at start: the stand-in AdvertisingIdClient reports tracking limited, so no id is stored. */
    @Test
    public void theAdvertisingIdIsReadAtStart() throws Exception {
        _prefs.setAdAdvertisingId("old");
        _bus.publish(EventQueues.APPLICATION_STARTED, ApplicationStartedEvent.started(false, 0, 0));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _prefs.getAdAdvertisingId() == null;
            }
        });
    }

    @Test
    public void aServerErrorRetriesAfterAMinute() throws Exception {
        _backend.adsDown(true);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The request went out (its check time stamped) and failed (the stamp cleared)
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return get(_ads, "_configRefreshSubscription") != null && (long) get(_ads, "_lastConfigCheck") == 0;
            }
        });
        _backend.adsDown(false);
        advance(59000);
        Thread.sleep(300);
        idle();
        assertNull(_prefs.getAdConfig());
        advance(1000);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _prefs.getAdConfig() != null;
            }
        });
    }

    @Test
    public void anAdSlotPlaysTheAdWithItsBannerThenTheEpisodeAndReportsIt() throws Exception {
        _start();
        Episode episode = ((EpisodeRepository) get(_playback, "_episodeRepository")).getEpisode(123).blockingFirst();
        _playback.load(episode);
        _playback.play();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _playback.isPlayingAd() && _playback.isPlaying();
            }
        });
        assertEquals(501, _playback.getCurrentPlayingAd().getAdId());
        assertEquals(BackendStub.BASE_URL + "/ads/audio/501.wav", _playback.getCurrentPlayingAd().getAudio().getUrl());

        // The player: seeking off, the artwork page shows the banner; its impression and click are reported
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertFalse(player.findViewById(R.id.player_controls_seekbar).isEnabled());
        assertTrue(player.findViewById(R.id.player_episode_ad).isShown());
        awaitHits("501", "banner_impression", 2);
        player.findViewById(R.id.player_episode_ad_image).performClick();
        awaitHits("501", "banner_click", 2);

        advance(2100);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !_playback.isPlayingAd() && _playback.isPlaying() && _playback.getPosition() < 1000;
            }
        });
        assertEquals(123, _playback.getCurrentEpisode().getEpisodeId());
        for (String event : new String[] {"impression", "audio_start", "audio_complete"}) {
            awaitHits("501", event, 2);
        }
    }

    /** An ad without audio reports NO_AD, an empty ad list (no ad matches) gives nothing: both slots are skipped. */
    @Test
    public void noAdAndAnEmptyAnswerSkipTheSlot() throws Exception {
        _start();
        assertTrue(_ads.getAudioAds(target("postroll")).blockingFirst().isEmpty());
        Episode episode = new Episode(123).setSegments(Arrays.asList(slot("midroll"), slot("postroll"),
                new AudioSegment().setType(AudioSegment.Type.EPISODE).setHttpUrl(BackendStub.BASE_URL + "/audio/123.wav")));
        _playback.load(episode);
        _playback.play();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _playback.isPlaying() && _playback.getCurrentSegment().getType() == AudioSegment.Type.EPISODE;
            }
        });
        awaitHits("502", "no_ad", 2);
        assertEquals(0, hits("502", "impression"));
    }

    /** One job per tracking URL in the "ads" queue, kept while offline; a new QueuesManager on the same database runs them. */
    @Test
    public void reportsAreQueuedPerTrackingUrlAndSurviveARestart() throws Exception {
        _start();
        _setNetwork(false, true);
        AudioAd ad = _ads.getAudioAds(target("preroll")).blockingFirst().get(0);
        AudioAdBanner banner = ad.getBanner(AudioAdBanner.Size.MEDIUM_RECT);
        _bus.publish(EventQueues.AUDIO_AD_AUDIO_EVENT, AudioAdAudioEvent.create(ad, ad.getAudio(), AudioAd.Event.START));
        _bus.publish(EventQueues.AUDIO_AD_AUDIO_EVENT, AudioAdAudioEvent.create(ad, ad.getAudio(), AudioAd.Event.COMPLETE));
        new AudioAdBannerOnImpression(_bus, ad, banner).onSuccess();
        new AudioAdBannerOnClick(_app, _bus, ad, banner).onClick(null);

        // Stored in order by one worker: the last one stored means all are
        final DatabaseManager db = get(get(_ads, "_queues"), "_database");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getTable(QueuedJobs.class).getJob("ads", "event", "ad_501_banner_CLICK|" + BackendStub.BASE_URL
                        + "/v3/track?ad_id=501&event=banner_click&tracker=2") != null;
            }
        });
        Thread.sleep(500);
        assertEquals(0, hits("501", "audio_start"));

        // Restart with the network up (no broadcast reaches the first run's managers)
        _setNetwork(true, false);
        EventBus bus = new EventBus();
        NetworkService network = new NetworkService(_app, bus);
        AppStateManager appState = new AppStateManager(_app, bus);
        _adsManager(bus, network, appState, new QueuesManager(bus, db, network, appState));
        for (String event : new String[] {"audio_start", "audio_complete", "banner_impression", "banner_click"}) {
            awaitHits("501", event, 2);
        }
    }

    //---------------------------------------------

    /** The launcher started: the app comes to the foreground and fetches the ad config. */
    private ActivityController<LoadingActivity> _start() throws Exception {
        ActivityController<LoadingActivity> launcher = Robolectric.buildActivity(LoadingActivity.class).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _prefs.getAdConfig() != null;
            }
        });
        return launcher;
    }

    /** A new AdsManager (as the next start builds it) after a last check at that time. */
    private AdsManager _restart(long lastCheck) throws Exception {
        _prefs.setAdConfigLastCheck(lastCheck);
        return _adsManager(_bus, get(_ads, "_network"), get(_ads, "_appState"), get(_ads, "_queues"));
    }

    private AdsManager _adsManager(EventBus bus, NetworkService network, AppStateManager state, QueuesManager queues) throws Exception {
        return new AdsManager(_app, bus, get(_ads, "_userManager"), _prefs, get(_ads, "_appConfig"), get(_ads, "_locale"),
                get(_ads, "_repository"), network, state, queues, new HashMap<String, String>());
    }

    private void _setNetwork(boolean up, boolean broadcast) {
        shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ?
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (broadcast) {
            _app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    private void awaitHits(final String adId, final String event, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return hits(adId, event) == count;
            }
        });
    }

    private int hits(String adId, String event) throws Exception {
        JSONArray all = _backend.trackingHits();
        int n = 0;
        for (int i = _hitsBefore; i < all.length(); i++) {
            JSONObject hit = all.getJSONObject(i);
            n += adId.equals(hit.getString("ad_id")) && event.equals(hit.getString("event")) ? 1 : 0;
        }
        return n;
    }

    private static HashMap<String, String> target(String slot) {
        HashMap<String, String> target = new HashMap<>();
        target.put("slot", slot);
        target.put("category", "food");
        return target;
    }

    private static AudioSegment slot(String slot) {
        return new AudioSegment().setType(AudioSegment.Type.AUDIO_AD_SLOT).setTarget(target(slot));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return (T) f.get(target);
                }
            }
        }
    }
}
