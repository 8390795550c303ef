package com.telmezo.data.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.telmezo.TestApp;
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
import com.telmezo.data.events.AudioAdAudioEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.queues.QueuesManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Audio ads in the app as it runs (real Application and DI, behind the licence check) against the stand-in's ads server. */
public class AdsTest extends TestApp {
    private static final long SIX_HOURS = 6 * 3600 * 1000L;

    private AdsManager _ads;

    @Before
    public void setUp() {
        _ads = get(playback, "_adsManager");
    }

    /** Fetched at start; then refreshed when 6 hours old (over a restart) or when the device country changes. */
    @Test
    public void configIsFetchedAtStartAndRefreshedWhenOldOrTheCountryChanges() throws Exception {
        assertNull(prefs.getAdConfig());
        ActivityController<LoadingActivity> launcher = _start();
        assertTrue(prefs.getAdConfig().getEnabled());
        assertFalse(prefs.getAdConfig().isClientEU());
        final long now = System.currentTimeMillis();
        assertTrue(now - prefs.getAdConfigLastCheck() < 60000);

        AdsManager restarted = _restart(now - SIX_HOURS + 60000);
        setNetwork(false, true);
        setNetwork(true, true);
        assertEquals(now - SIX_HOURS + 60000, (long) get(restarted, "_lastConfigCheck"));

        _restart(now - SIX_HOURS - 60000);
        launcher.pause().stop();
        launcher.restart();
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getAdConfigLastCheck() >= now;
            }
        });

        // The app comes back to the foreground in another country
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("pt");
        launcher.stop();
        launcher.restart();
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "PT".equals(prefs.getAdConfigLastCountry());
            }
        });
    }

    /** Read at start: the stand-in AdvertisingIdClient reports tracking limited, so no id is stored. */
    @Test
    public void theAdvertisingIdIsReadAtStart() throws Exception {
        prefs.setAdAdvertisingId("old");
        restart();
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getAdAdvertisingId() == null;
            }
        });
    }

    @Test
    public void aServerErrorRetriesAfterAMinute() throws Exception {
        backend.adsDown(true);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The request went out (its check time stamped) and failed (the stamp cleared)
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return get(_ads, "_configRefreshSubscription") != null && (long) get(_ads, "_lastConfigCheck") == 0;
            }
        });
        backend.adsDown(false);
        advance(59000);
        Thread.sleep(300);
        idle();
        assertNull(prefs.getAdConfig());
        advance(1000);
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getAdConfig() != null;
            }
        });
    }

    @Test
    public void anAdSlotPlaysTheAdWithItsBannerThenTheEpisodeAndReportsIt() throws Exception {
        _start();
        Episode episode = episodes.getEpisode(123).blockingFirst();
        playback.load(episode);
        playback.play();
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.isPlayingAd() && playback.isPlaying();
            }
        });
        assertEquals(501, playback.getCurrentPlayingAd().getAdId());
        assertEquals(BackendStub.BASE_URL + "/ads/audio/501.wav", playback.getCurrentPlayingAd().getAudio().getUrl());

        // The player: the ad's own progress with seeking off, the artwork page shows the banner; its
        // impression and click are reported
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertFalse(player.findViewById(R.id.player_controls_seekbar).isEnabled());
        advance(300);
        assertEquals("00:02", ((TextView) player.findViewById(R.id.player_controls_progress_total)).getText().toString());
        assertTrue(player.findViewById(R.id.player_episode_ad).isShown());
        awaitHits("501", "banner_impression", 2);
        player.findViewById(R.id.player_episode_ad_image).performClick();
        awaitHits("501", "banner_click", 2);

        // Just past the ad's end (how much of it has played by now varies)
        advance(playback.getCurrentSegmentDuration() - playback.getCurrentSegmentPosition() + 100);
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !playback.isPlayingAd() && playback.isPlaying() && playback.getPosition() < 1000;
            }
        });
        assertEquals(123, playback.getCurrentEpisode().getEpisodeId());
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
        playback.load(episode);
        playback.play();
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.isPlaying() && playback.getCurrentSegment().getType() == AudioSegment.Type.EPISODE;
            }
        });
        awaitHits("502", "no_ad", 2);
        assertEquals(0, hits("502", "impression"));
    }

    /** One job per tracking URL in the "ads" queue, kept while offline; a new QueuesManager on the same database runs them. */
    @Test
    public void reportsAreQueuedPerTrackingUrlAndSurviveARestart() throws Exception {
        _start();
        setNetwork(false, true);
        AudioAd ad = _ads.getAudioAds(target("preroll")).blockingFirst().get(0);
        AudioAdBanner banner = ad.getBanner(AudioAdBanner.Size.MEDIUM_RECT);
        bus.publish(EventQueues.AUDIO_AD_AUDIO_EVENT, AudioAdAudioEvent.create(ad, ad.getAudio(), AudioAd.Event.START));
        bus.publish(EventQueues.AUDIO_AD_AUDIO_EVENT, AudioAdAudioEvent.create(ad, ad.getAudio(), AudioAd.Event.COMPLETE));
        new AudioAdBannerOnImpression(bus, ad, banner).onSuccess();
        new AudioAdBannerOnClick(app, bus, ad, banner).onClick(null);

        // Stored in order by one worker: the last one stored means all are
        final DatabaseManager db = get(get(_ads, "_queues"), "_database");
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getTable(QueuedJobs.class).getJob("ads", "event", "ad_501_banner_CLICK|" + BackendStub.BASE_URL
                        + "/v3/track?ad_id=501&event=banner_click&tracker=2") != null;
            }
        });
        Thread.sleep(500);
        assertEquals(0, hits("501", "audio_start"));

        // Restart with the network up (no broadcast reaches the first run's managers)
        setNetwork(true, false);
        EventBus bus = new EventBus();
        NetworkService network = new NetworkService(app, bus);
        AppStateManager appState = new AppStateManager(app, bus);
        _adsManager(bus, network, appState, new QueuesManager(bus, db, network, appState));
        for (String event : new String[] {"audio_start", "audio_complete", "banner_impression", "banner_click"}) {
            awaitHits("501", event, 2);
        }
    }

    //---------------------------------------------

    /** The launcher started: the app comes to the foreground and fetches the ad config. */
    private ActivityController<LoadingActivity> _start() throws Exception {
        ActivityController<LoadingActivity> launcher = Robolectric.buildActivity(LoadingActivity.class).setup();
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getAdConfig() != null;
            }
        });
        return launcher;
    }

    /** A new AdsManager (as the next start builds it) after a last check at that time. */
    private AdsManager _restart(long lastCheck) throws Exception {
        prefs.setAdConfigLastCheck(lastCheck);
        return _adsManager(bus, get(_ads, "_network"), get(_ads, "_appState"), get(_ads, "_queues"));
    }

    private AdsManager _adsManager(EventBus bus, NetworkService network, AppStateManager state, QueuesManager queues) throws Exception {
        return new AdsManager(app, bus, get(_ads, "_userManager"), prefs, get(_ads, "_appConfig"), get(_ads, "_locale"),
                get(_ads, "_repository"), network, state, queues, new HashMap<String, String>());
    }

    private void awaitHits(final String adId, final String event, final int count) throws Exception {
        await(0, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return hits(adId, event) == count;
            }
        });
    }

    private int hits(String adId, String event) throws Exception {
        JSONArray all = backend.trackingHits();
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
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

    /** Its clock stands still while waiting: the ads play on it. */}
