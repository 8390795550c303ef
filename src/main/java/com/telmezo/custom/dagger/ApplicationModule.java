/*
 * Dagger module that builds the app's shared objects, grouped as core services, repositories,
 * managers and support. Context, SharedPreferences, ApiClient and OkHttpClient are taken as
 * parameters but not provided here, so they must be bound elsewhere in the component. Dagger calls
 * a provider the first time its type is needed, after building its parameters, so the order of
 * creation follows the dependency graph, not the order of methods. Three unscoped providers simply
 * return a scoped concrete instance under an interface type, which lets AppConfig,
 * PreferencesManager and SupportManager resolve to the same objects as their concrete types.
 */
package com.telmezo.custom.dagger;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.analytics.GoogleAnalyticsManager;
import com.telmezo.custom.analytics.KeepAliveTracker;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.custom.support.HockeyAppClient;
import com.telmezo.custom.tos.TosManager;
import com.telmezo.data.config.AppEnvironment;
import com.telmezo.data.fcm.FcmManager;
import com.telmezo.data.managers.SupportManager;
import com.telmezo.data.statistics.StatisticsManager;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.DataRepository;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.like.CustomLikedEpisodesManager;
import com.telmezo.custom.playback.PlaybackMediaSessionManager;
import com.telmezo.custom.preferences.CustomAppPreferencesManager;
import com.telmezo.data.ads.AdsManager;
import com.telmezo.data.ads.AdsRepository;
import com.telmezo.data.api.ApiClient;
import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.appstate.sources.PlaybackAppStateSource;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.channel.ChannelRepository;
import com.telmezo.data.collections.history.PlayedEpisodesManager;
import com.telmezo.data.collections.history.PlayedEpisodesRepository;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.locale.LocaleService;
import com.telmezo.data.managers.ChatManager;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.managers.EpisodeManager;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.playback.PlaybackPersistencyManager;
import com.telmezo.data.playback.cast.CastSessionMonitor;
import com.telmezo.data.queues.QueuesManager;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.repositories.NewsFeedRepository;
import com.telmezo.data.repositories.UserCollectionsRepository;
import com.telmezo.data.repositories.UserRepository;

import java.io.File;
import java.util.HashMap;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

/**
 * Every manager, service and repository of the app, each one a singleton.
 */
@Module
public class ApplicationModule {

    /**
     * Directory for logs; only the support manager receives it.
     */
    private final File _logsDir;

    public ApplicationModule(Context context, File logsDir) {
        _logsDir = logsDir;
    }

    //---------------------------------------------
    // Core
    //---------------------------------------------

    @Provides @Singleton
    EventBus provideEventBus() {
        // Every provider here that takes an EventBus receives this one instance.
        return new EventBus();
    }

    @Provides @Singleton
    CustomAppConfig provideCustomAppConfig(Context context) {
        // Reads its string resources once, when first injected.
        return new CustomAppConfig(context);
    }

    /**
     * Not scoped, but it returns the singleton CustomAppConfig, so AppConfig and CustomAppConfig
     * always resolve to the same object.
     */
    @Provides
    AppConfig provideAppConfig(CustomAppConfig config) {
        return config;
    }

    @Provides @Singleton
    CustomAppPreferencesManager provideCustomAppPreferencesManager(EventBus bus, SharedPreferences preferences) {
        // Both the preferences manager here and UserManager receive the same SharedPreferences
        // binding.
        return new CustomAppPreferencesManager(bus, preferences);
    }

    @Provides
    PreferencesManager providePreferencesManager(CustomAppPreferencesManager preferences) {
        // Unscoped alias: PreferencesManager resolves to the singleton
        // CustomAppPreferencesManager.
        return preferences;
    }

    @Provides @Singleton
    AppStateManager provideAppStateManager(Context context, EventBus bus) {
        // The playback source is registered before the manager is handed out, so every consumer
        // sees it from the start.
        AppStateManager appState = new AppStateManager(context, bus);
        appState.registerSource(new PlaybackAppStateSource(bus, false));
        return appState;
    }

    @Provides @Singleton
    NetworkService provideNetworkService(Context context, EventBus bus) {
        // Network state service shared by the queues, the image loader, the ads manager and
        // playback.
        return new NetworkService(context, bus);
    }

    @Provides @Singleton
    LocaleService provideLocaleService(Context context, EventBus bus, PreferencesManager preferences) {
        // Takes the PreferencesManager alias, which is the same CustomAppPreferencesManager
        // instance.
        return new LocaleService(context, bus, preferences);
    }

    @Provides @Singleton
    DatabaseManager provideDatabaseManager(Context context) {
        return new DatabaseManager(context);
    }

    @Provides @Singleton
    QueuesManager provideQueuesManager(EventBus bus, DatabaseManager database, NetworkService network, AppStateManager appState) {
        // Depends on the database, the network service and the app state manager, all built before
        // it.
        return new QueuesManager(bus, database, network, appState);
    }

    @Provides @Singleton
    ImageLoader provideImageLoader(Context context, NetworkService network) {
        // Image loading with access to the network service.
        return new ImageLoader(context, network);
    }

    //---------------------------------------------
    // Repositories
    //---------------------------------------------

    @Provides @Singleton
    UserRepository provideUserRepository(ApiClient api, AppConfig config) {
        // Uses the AppConfig alias, which is the CustomAppConfig singleton.
        return new UserRepository(api, config);
    }

    @Provides @Singleton
    EpisodeRepository provideEpisodeRepository(DatabaseManager database, ApiClient api, UserManager userManager) {
        // Needs UserManager, which in turn needs UserRepository; the graph has no cycle through
        // here.
        return new EpisodeRepository(database, api, userManager);
    }

    @Provides @Singleton
    UserCollectionsRepository provideUserCollectionsRepository(DatabaseManager database) {
        // Backed only by the local database.
        return new UserCollectionsRepository(database);
    }

    @Provides @Singleton
    NewsFeedRepository provideNewsFeedRepository() {
        // The only repository built with no dependencies.
        return new NewsFeedRepository();
    }

    @Provides @Singleton
    ChannelRepository provideChannelRepository(DatabaseManager database, EpisodeRepository episodeRepository, ApiClient api) {
        // Builds on the shared EpisodeRepository instance rather than a copy of its own.
        return new ChannelRepository(database, episodeRepository, api);
    }

    @Provides @Singleton
    PlayedEpisodesRepository providePlayedEpisodesRepository(DatabaseManager database, ApiClient api) {
        // Uses both the local database and the API client.
        return new PlayedEpisodesRepository(database, api);
    }

    @Provides @Singleton
    AdsRepository provideAdsRepository(AppConfig config, OkHttpClient client) {
        // Gets the raw OkHttpClient instead of ApiClient.
        return new AdsRepository(config, client);
    }

    @Provides @Singleton
    DataRepository provideDataRepository(ApiClient api) {
        // The repository behind DataManager, backed by the API client alone.
        return new DataRepository(api);
    }

    //---------------------------------------------
    // Managers
    //---------------------------------------------

    @Provides @Singleton
    UserManager provideUserManager(UserRepository repository, EventBus bus, ApiClient api, SharedPreferences preferences) {
        // Takes SharedPreferences directly, not the PreferencesManager alias.
        return new UserManager(repository, bus, api, preferences);
    }

    @Provides @Singleton
    DataManager provideDataManager(EventBus bus, CustomAppConfig config, CustomAppPreferencesManager preferences, DataRepository repository) {
        // Asks for the concrete config and preferences types; they are the same singletons the
        // AppConfig and PreferencesManager aliases return.
        return new DataManager(bus, config, preferences, repository);
    }

    @Provides @Singleton
    AdsManager provideAdsManager(Context context, EventBus bus, UserManager userManager, PreferencesManager preferences, AppConfig config,
                                 LocaleService locale, AdsRepository repository, NetworkService network, AppStateManager appState, QueuesManager queues) {
        // A new empty HashMap is passed as the last argument; since the provider is scoped, only
        // one such map is created.
        return new AdsManager(context, bus, userManager, preferences, config, locale, repository, network, appState, queues, new HashMap<String, String>());
    }

    @Provides @Singleton
    CastSessionMonitor provideCastSessionMonitor(Context context, EventBus bus, AppConfig config) {
        // Shared with PlaybackManager, which receives it as its last argument.
        return new CastSessionMonitor(context, bus, config);
    }

    @Provides @Singleton
    PlaybackManager providePlaybackManager(Context context, EventBus bus, AdsManager adsManager, AppConfig config, NetworkService network,
                                           ApiClient api, UserManager userManager, LocaleService locale, PreferencesManager preferences,
                                           EpisodeRepository episodeRepository, UserCollectionsRepository collectionsRepository,
                                           ChannelRepository channelRepository, NewsFeedRepository newsfeedRepository, CastSessionMonitor castMonitor) {
        // The first injection of PlaybackManager builds everything it needs that does not exist
        // yet, including AdsManager and through it QueuesManager.
        return new PlaybackManager(context, bus, adsManager, config, network, api, userManager, locale, preferences,
                episodeRepository, collectionsRepository, channelRepository, newsfeedRepository, castMonitor);
    }

    @Provides @Singleton
    PlaybackPersistencyManager providePlaybackPersistencyManager(EventBus bus, PlaybackManager playbackManager, PreferencesManager preferences) {
        // Wraps the single PlaybackManager.
        return new PlaybackPersistencyManager(bus, playbackManager, preferences);
    }

    @Provides @Singleton
    PlayedEpisodesManager providePlayedEpisodesManager(EventBus bus, UserManager userManager, PlaybackManager playbackManager,
                                                       PlayedEpisodesRepository repository, QueuesManager queues, PreferencesManager preferences) {
        // The trailing true is a fixed constructor flag of this app.
        return new PlayedEpisodesManager(bus, userManager, playbackManager, repository, queues, preferences, true);
    }

    @Provides @Singleton
    EpisodeManager provideEpisodeManager(EventBus bus, ApiClient api) {
        // Built from the bus and the API client alone.
        return new EpisodeManager(bus, api);
    }

    @Provides @Singleton
    ChatManager provideChatManager(EpisodeManager episodeManager, UserManager userManager, SharedPreferences preferences, CustomAppConfig config) {
        // Needs the concrete CustomAppConfig because getPusherHost() exists only there; the key
        // and host are read once, when the singleton is made.
        return new ChatManager(episodeManager, userManager, preferences, config.getPusherAppKey(), config.getPusherHost());
    }

    @Provides @Singleton
    CustomLikedEpisodesManager provideCustomLikedEpisodesManager(EventBus bus, UserManager userManager, DatabaseManager database,
                                                                 ApiClient api, QueuesManager queues) {
        // Combines the local database and the queues manager with the API client.
        return new CustomLikedEpisodesManager(bus, userManager, database, api, queues);
    }

    @Provides @Singleton
    EpisodeChaptersManager provideEpisodeChaptersManager(EventBus bus, EpisodeRepository repository, PlaybackManager playback) {
        // Made when a player screen first opens: the episode playing by then has no change event to come
        return new EpisodeChaptersManager(bus, repository, playback.getCurrentEpisode());
    }

    @Provides @Singleton
    PlaybackMediaSessionManager providePlaybackMediaSessionManager(Context context, EventBus bus, PlaybackManager playbackManager, ImageLoader imageLoader) {
        // Receives the shared ImageLoader along with the single PlaybackManager.
        return new PlaybackMediaSessionManager(context, bus, playbackManager, imageLoader);
    }

    //---------------------------------------------
    // Start, analytics, support
    //---------------------------------------------

    @Provides @Singleton
    GoogleAnalyticsManager provideGoogleAnalyticsManager(Context context, AppConfig config) {
        // Uses the AppConfig alias for its settings.
        return new GoogleAnalyticsManager(context, config);
    }

    @Provides @Singleton
    KeepAliveTracker provideKeepAliveTracker(EventBus bus, GoogleAnalyticsManager analytics) {
        // Built on the shared analytics manager.
        return new KeepAliveTracker(bus, analytics);
    }

    @Provides @Singleton
    StatisticsManager provideStatisticsManager(EventBus bus, ApiClient api) {
        // Built from the bus and the API client.
        return new StatisticsManager(bus, api);
    }

    @Provides @Singleton
    FcmManager provideFcmManager(EventBus bus) {
        // Depends only on the bus.
        return new FcmManager(bus);
    }

    @Provides @Singleton
    CustomAppSupportManager provideCustomAppSupportManager(Context context, AppConfig config, UserManager userManager, DataManager dataManager) {
        // The environment is fixed to PROD here, and the logs directory from the constructor is
        // passed on.
        return new CustomAppSupportManager(context, AppEnvironment.PROD, config, userManager, _logsDir, dataManager);
    }

    @Provides
    SupportManager provideSupportManager(CustomAppSupportManager support) {
        // Unscoped alias: SupportManager resolves to the CustomAppSupportManager singleton.
        return support;
    }

    @Provides @Singleton
    HockeyAppClient provideHockeyAppClient(Context context, AppConfig config, UserManager userManager, SupportManager support) {
        // Receives SupportManager, so it gets the same CustomAppSupportManager instance as the
        // alias above.
        return new HockeyAppClient(context, config, userManager, support);
    }

    @Provides @Singleton
    TosManager provideTosManager(UserManager userManager) {
        // Depends only on UserManager.
        return new TosManager(userManager);
    }
}
