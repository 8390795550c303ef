/*
 * Loads audio ads, keeps the ad config current and reports ad tracking events through a job queue.
 * The constructor restores the cached config, its check time and its country from preferences. It
 * registers an "ads" queue and subscribes handlers to bus events on the main thread. App state,
 * network, country and startup events all funnel into _refreshConfig, which refetches only when
 * the cache is six hours old or the device country differs. getAudioAds requests ads only while
 * the cached config is enabled. Ad, audio and banner events each enqueue one report job per
 * tracking entry.
 */
package com.telmezo.data.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telmezo.data.ads.jobs.AudioAdReportEvent;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.ApplicationStartedEvent;
import com.telmezo.data.events.AudioAdAudioEvent;
import com.telmezo.data.events.AudioAdBannerEvent;
import com.telmezo.data.events.AudioAdEvent;
import com.telmezo.data.events.CountryChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.NetworkStateChangeEvent;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.locale.LocaleService;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.AdConfig;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;
import com.telmezo.data.models.AudioAdEventTracking;
import com.telmezo.data.models.User;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.queues.JobFactory;
import com.telmezo.data.queues.Queue;
import com.telmezo.data.queues.QueuesManager;
import com.telmezo.data.queues.jobs.Job;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ListUtil;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdsManager.class);

    private final AdsRepository _repository;
    private final UserManager _userManager;
    private final Context _context;
    private final Queue _queue;
    private final PreferencesManager _preferences;
    private final AppConfig _appConfig ;
    private final QueuesManager _queues;
    private final LocaleService _locale;
    private final HashMap<String, String> _options;
    /**
     * Main-thread worker used for delayed config retries, so a retry runs on the same thread as
     * the bus handlers that touch the config fields.
     */
    private final Scheduler.Worker _worker;
    private final NetworkService _network;
    private final AppStateManager _appState;

    /**
     * Null until a fetch succeeds or preferences hold a saved config; while null or disabled,
     * getAudioAds returns no ads.
     */
    private AdConfig _config;
    /**
     * Time in milliseconds when the last fetch started; it is set to 0 after a failed fetch so the
     * next trigger counts as expired.
     */
    private long _lastConfigCheck;
    /**
     * Device country used by the last started fetch; it is compared with the current country to
     * force a refetch when they differ.
     */
    private String _lastConfigCountry;
    /**
     * The in-flight config fetch, kept so a newer fetch can dispose it before its result
     * overwrites newer state.
     */
    private Disposable _configRefreshSubscription;
    /**
     * Banners whose impression has already been reported, used to report each impression once;
     * ListUtil.trimList keeps the list bounded.
     */
    private final List<AudioAdBanner> _trackedImpressions;

    @SuppressLint("CheckResult")
    public AdsManager(
        Context context,
        EventBus bus,
        UserManager userManager,
        PreferencesManager preferences,
        AppConfig appConfig,
        LocaleService locale,
        AdsRepository repository,
        NetworkService network,
        AppStateManager appState,
        QueuesManager queues,
        HashMap<String, String> options
    ) {
        _context = context;
        _userManager = userManager;
        _preferences = preferences;
        _appConfig = appConfig;
        _repository = repository;
        _locale = locale;
        _queues = queues;
        _network = network;
        _appState = appState;
        _options = options;
        _worker = RxSchedulers.mainThread().createWorker();
        // Restoring the last check time and country means a process restart inside the six-hour
        // window does not refetch the config.
        _config = _preferences.getAdConfig();
        _lastConfigCheck = _preferences.getAdConfigLastCheck();
        _lastConfigCountry = _preferences.getAdConfigLastCountry();
        _trackedImpressions = new LinkedList<>();

        // The "ads" queue is built with backgroundActive enabled; its factory rebuilds stored
        // report jobs from their tag and payload.
        _queue = new Queue.Builder("ads")
            .backgroundActive(true)
            .factory(new JobFactory() {
                @Override
                public Job create(String tag, User user, ApiToken token, JSONObject payload) {
                    // Only the "event" tag maps to a job type; any other tag yields null.
                    if ("event".equals(tag))
                        return AudioAdReportEvent.fromPayload(_repository, payload);
                    else
                        return null;
                }
            }).build();

        // The queue must be registered before the event handlers below can add jobs to it.
        _queues.registerQueue(_queue);

        LOGGER.debug("AdsManager initialized. Current config: " + _config);

        // Every handler observes on the main thread, so the config fields and the impression list
        // are changed from one thread.
        bus.queue(EventQueues.APP_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAppStateChange());

        bus.queue(EventQueues.NETWORK_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleNetworkStateChange());

        bus.queue(EventQueues.LOCALE_DEVICE_COUNTRY_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleDeviceCountryChange());

        bus.queue(EventQueues.APPLICATION_STARTED)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleApplicationStarted());

        bus.queue(EventQueues.AUDIO_AD_EVENT)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAudioAdEvent());

        bus.queue(EventQueues.AUDIO_AD_AUDIO_EVENT)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAudioAdAudioEvent());

        bus.queue(EventQueues.AUDIO_AD_BANNER_EVENT)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAudioAdBannerEvent());
    }

    /**
     * Emits a single empty list without a network call when there is no config or it is disabled.
     * Otherwise it forwards the user, app id, install UUID, advertising id, device country, caller
     * params and constructor options to the repository.
     */
    public Observable<List<AudioAd>> getAudioAds(final HashMap<String, String> params) {
        if (_config == null || !_config.getEnabled())
            return Observable.just(Collections.emptyList());

        // Skip advertising ID for EU clients
        String advertisingId = _config.isClientEU() ?
            null :
            _preferences.getAdAdvertisingId();

        return _repository.getAudioAds(
            _userManager.getLoggedUser(),
            _appConfig.getApiAppId(),
            _preferences.getInstallUUID(),
            advertisingId,
            _locale.getDeviceCountry(),
            params,
            _options
        );
    }

    /**
     * Fetch the advertising id in background and store it in preferences,
     * or null if ad tracking is limited or the id is not available.
     */
    @SuppressLint("CheckResult")
    private void _refreshAdvertisingId() {
        Observable
            .create(new ObservableOnSubscribe<String>() {
                @Override public void subscribe(ObservableEmitter<String> em) {
                    try {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(_context);

                        // With limited tracking nothing is emitted, and defaultIfEmpty turns that
                        // into an empty string, which the consumer stores as null.
                        if (!info.isLimitAdTrackingEnabled())
                            em.onNext(info.getId());
                    } catch(Exception e) {
                        // Ignore error
                    }

                    // Completion is signalled after an exception too, so the chain always delivers
                    // a value and any stale stored id is replaced.
                    em.onComplete();
                }
            })
            .defaultIfEmpty("")
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultConsumer<String>() {
                @Override protected void _accept(String advertisingId) {
                    _preferences.setAdAdvertisingId(StringUtil.isEmpty(advertisingId) ? null : advertisingId);
                }
            });
    }

    /**
     * Refresh ads config only if the app is not inactive, network is available
     * and config is expired or the device country has changed.
     */
    private void _refreshConfig() {
        // Returning here changes no state, so a later foreground or connectivity event tries
        // again.
        if (_appState.getState() == AppStateManager.State.INACTIVE || _network.getState() == NetworkService.State.NONE)
            return;

        String deviceCountry = _locale.getDeviceCountry();
        boolean countryChanged = !ObjectUtil.safeEquals(deviceCountry, _lastConfigCountry);
        // Expired when at least 21,600,000 ms (six hours) have passed. For example, a check at
        // 1,000,000 ms expires from 22,600,000 ms; after an error the check time is 0, so the next
        // call is always expired.
        boolean isExpired = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS) >= (_lastConfigCheck + (1000 * 60 * 60 * 6));

        // Skip if not expired and country has not changed
        if (!countryChanged && !isExpired)
            return;

        LOGGER.debug("Refreshing config");

        // Disposing the earlier request prevents its late result from replacing the config fetched
        // for the newer country.
        if (_configRefreshSubscription != null) {
            _configRefreshSubscription.dispose();
            _configRefreshSubscription = null;
        }

        // The time and country are recorded before the response arrives, so triggers during the
        // fetch are skipped unless the country changes again.
        _lastConfigCheck = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS);
        _lastConfigCountry = deviceCountry;

        _configRefreshSubscription = _repository.getConfig(deviceCountry, _options)
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribeWith(new DefaultObserver<AdConfig>() {
                // The config is persisted together with the check time and country this fetch
                // started with.
                @Override protected void _onNext(AdConfig value) {
                    _config = value;
                    _preferences.setAdConfig(_config);
                    _preferences.setAdConfigLastCheck(_lastConfigCheck);
                    _preferences.setAdConfigLastCountry(_lastConfigCountry);
                }

                @Override protected void _onError(Throwable e) {
                    // Clearing both forces the next trigger to refetch. Only server errors
                    // schedule a retry after one minute; other failures wait for the next event.
                    _lastConfigCheck = 0;
                    _lastConfigCountry = null;

                    if (e instanceof HttpError && ((HttpError) e).isServerError())
                        _refreshConfig(DateUtils.MINUTE_IN_MILLIS);
                }
            });
    }

    /**
     * Schedules _refreshConfig on the main-thread worker after delay milliseconds. The retry still
     * passes the inactive, offline and expiry checks.
     */
    private void _refreshConfig(long delay) {
        LOGGER.debug("Scheduling config refresh in " + delay);

        _worker.schedule(new DefaultRunnable() {
            @Override protected void _run() {
                _refreshConfig();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private class HandleAppStateChange extends DefaultConsumer<AppStateChangeEvent> {
        @Override protected void _accept(AppStateChangeEvent event) {
            // Moving to either background or foreground may refresh the config; other states are
            // ignored.
            switch (event.getCurrentState()) {
                case BACKGROUND:
                case FOREGROUND:
                    _refreshConfig();
                    break;
                default:
                    break;
            }
        }
    }

    private class HandleNetworkStateChange extends DefaultConsumer<NetworkStateChangeEvent> {
        @Override protected void _accept(NetworkStateChangeEvent event) {
            // Only a transition to Wi-Fi or mobile connectivity triggers a refresh; losing the
            // network does nothing.
            switch (event.getState()) {
                case WIFI:
                case MOBILE:
                    _refreshConfig();
                    break;
                default:
                    break;
            }
        }
    }

    private class HandleDeviceCountryChange extends DefaultConsumer<CountryChangeEvent> {
        @Override protected void _accept(CountryChangeEvent event) {
            _refreshConfig();
        }
    }

    private class HandleApplicationStarted extends DefaultConsumer<ApplicationStartedEvent> {
        @Override protected void _accept(ApplicationStartedEvent event) {
            // Startup is the only event that also refreshes the advertising id.
            _refreshConfig();
            _refreshAdvertisingId();
        }
    }

    private class HandleAudioAdEvent extends DefaultConsumer<AudioAdEvent> {
        @Override protected void _accept(AudioAdEvent event) {
            // One report job per tracking entry for this event, each tagged "ad_<adId>_<event>".
            // An event without trackings enqueues nothing.
            for (AudioAdEventTracking tracking : event.getAd().getEventTrackings(event.getEvent()))
                _queues.addJob(_queue, new AudioAdReportEvent(
                    _repository,
                    "ad_" + event.getAd().getAdId() + "_" + event.getEvent().toString(),
                    tracking
                ));
        }
    }

    private class HandleAudioAdAudioEvent extends DefaultConsumer<AudioAdAudioEvent> {
        @Override protected void _accept(AudioAdAudioEvent event) {
            // The trackings come from the ad's audio, but the tag still uses the ad's id with an
            // "_audio_" marker.
            for (AudioAdEventTracking tracking : event.getAudio().getEventTrackings(event.getEvent()))
                _queues.addJob(_queue, new AudioAdReportEvent(
                    _repository,
                    "ad_" + event.getAd().getAdId() + "_audio_" + event.getEvent().toString(),
                    tracking
                ));
        }
    }

    private class HandleAudioAdBannerEvent extends DefaultConsumer<AudioAdBannerEvent> {
        @Override protected void _accept(AudioAdBannerEvent event) {
            // Fire impression report event only once
            if (event.getEvent() == AudioAdBanner.Event.IMPRESSION) {
                // A repeated impression for a banner still in the list returns before any job is
                // queued; other banner events are never deduplicated.
                if (_trackedImpressions.contains(event.getBanner()))
                    return;

                _trackedImpressions.add(event.getBanner());
                ListUtil.trimList(_trackedImpressions, 5, 10);
            }

            for (AudioAdEventTracking tracking : event.getBanner().getEventTrackings(event.getEvent()))
                _queues.addJob(_queue, new AudioAdReportEvent(
                    _repository,
                    "ad_" + event.getAd().getAdId() + "_banner_" + event.getEvent().toString(),
                    tracking
                ));
        }
    }
}
