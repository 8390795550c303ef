/*
 * Declares each named queue of the data layer's event bus as a static constant, typed by the event
 * class it carries, so publishers and subscribers share one instance per topic. For example,
 * FcmManager publishes a PushNotificationReceivedEvent on PUSH_NOTIFICATION_RECEIVE. The constants
 * are grouped into application, user, contents, playback and ads. Each queue gets its own
 * snake_case name string, distinct from the others.
 */
package com.telmezo.data.events;

import com.telmezo.data.bus.EventQueue;
import com.telmezo.data.collections.history.events.PlayedEpisodeStateChangeEvent;
import com.telmezo.data.collections.likes.events.LikedEpisodeStateChangeEvent;
import com.telmezo.data.offline.events.OfflineEpisodeStateChange;

/**
 * The queues of the data layer's bus.
 */
public final class EventQueues {

    /**
     * Private so the class serves only as a holder of constants and is never instantiated.
     */
    private EventQueues() {
    }

    // Application
    public static final EventQueue<ApplicationStartedEvent> APPLICATION_STARTED = new EventQueue<>("application_started");
    /**
     * Subscribers can call becameActive() on these events to detect a return from INACTIVE.
     */
    public static final EventQueue<AppStateChangeEvent> APP_STATE_CHANGE = new EventQueue<>("app_state_change");
    /**
     * Carries only the new NetworkService.State, not the previous one.
     */
    public static final EventQueue<NetworkStateChangeEvent> NETWORK_STATE_CHANGE = new EventQueue<>("network_state_change");
    public static final EventQueue<BackgroundFetchEvent> BACKGROUND_FETCH = new EventQueue<>("background_fetch");
    public static final EventQueue<PreferenceChangeEvent> PREFERENCE_CHANGE = new EventQueue<>("preference_change");
    public static final EventQueue<PushNotificationReceivedEvent> PUSH_NOTIFICATION_RECEIVE = new EventQueue<>("push_notification_receive");
    /**
     * This queue and the next share CountryChangeEvent. The queue, not the event, says whether the
     * device or the contents country changed, so subscribe to the right one.
     */
    public static final EventQueue<CountryChangeEvent> LOCALE_DEVICE_COUNTRY_CHANGE = new EventQueue<>("locale_device_country_change");
    public static final EventQueue<CountryChangeEvent> LOCALE_CONTENTS_COUNTRY_CHANGE = new EventQueue<>("locale_contents_country_change");
    /**
     * The contents language, carried as a plain string.
     */
    public static final EventQueue<LanguageChangeEvent> LOCALE_CONTENTS_LANGUAGE_CHANGE = new EventQueue<>("locale_contents_language_change");

    // User
    public static final EventQueue<AuthStateChangeEvent> AUTH_STATUS_CHANGE = new EventQueue<>("auth_status_change");
    /**
     * AuthInvalidationEvent has no fields, so publishing it on this queue is the whole message.
     */
    public static final EventQueue<AuthInvalidationEvent> AUTH_INVALIDATION = new EventQueue<>("auth_invalidation");
    public static final EventQueue<LoggedUserUpdatedEvent> LOGGED_USER_UPDATE = new EventQueue<>("logged_user_update");
    /**
     * Carries the BLOCKING, BLOCKED and BLOCK_FAILURE steps for one target user.
     */
    public static final EventQueue<UserBlockStateChangeEvent> USER_BLOCK_STATE_CHANGE = new EventQueue<>("user_block_state_change");
    public static final EventQueue<UserCollectionReloadedEvent> USER_COLLECTION_RELOADED = new EventQueue<>("user_collection_reloaded");
    /**
     * This queue and the next carry event types declared in the history and likes collection
     * packages rather than in this package.
     */
    public static final EventQueue<PlayedEpisodeStateChangeEvent> PLAYED_EPISODE_STATE_CHANGE = new EventQueue<>("played_episode_state_change");
    public static final EventQueue<LikedEpisodeStateChangeEvent> LIKED_EPISODE_STATE_CHANGE = new EventQueue<>("liked_episode_state_change");

    // Contents
    public static final EventQueue<ShowEpisodesSortingChangeEvent> SHOW_EPISODES_SORTING_CHANGE = new EventQueue<>("show_episodes_sorting_change");
    /**
     * Names only the channel whose episodes changed.
     */
    public static final EventQueue<ChannelEpisodesChangeEvent> CHANNEL_EPISODES_CHANGE = new EventQueue<>("channel_episodes_change");
    public static final EventQueue<ChannelStateChangeEvent> CHANNEL_STATE_CHANGE = new EventQueue<>("channel_state_change");
    /**
     * Carries only the episode; the chapters are read elsewhere.
     */
    public static final EventQueue<EpisodeChaptersAvailableEvent> EPISODE_CHAPTERS_AVAILABLE = new EventQueue<>("episode_chapters_available");
    public static final EventQueue<EpisodeMessageSendStateChangeEvent> EPISODE_MESSAGE_SEND_STATE_CHANGE = new EventQueue<>("episode_message_send_state_change");
    /**
     * Its event type comes from the offline package.
     */
    public static final EventQueue<OfflineEpisodeStateChange> OFFLINE_EPISODE_STATE_CHANGE = new EventQueue<>("offline_episode_state_change");

    // Playback
    public static final EventQueue<PlaybackStateChangeEvent> PLAYBACK_STATE_CHANGE = new EventQueue<>("playback_state_change");
    /**
     * This session event does not extend PlayerEvent. Its UPDATED state covers the queue, episode
     * and segment changes that the next three PlayerEvent queues carry in detail.
     */
    public static final EventQueue<PlaybackSessionStateChangeEvent> PLAYBACK_SESSION_STATE_CHANGE = new EventQueue<>("playback_session_state_change");
    public static final EventQueue<PlaybackQueueChangedEvent> PLAYBACK_QUEUE_CHANGED = new EventQueue<>("playback_queue_changed");
    public static final EventQueue<PlaybackEpisodeChangeEvent> PLAYBACK_EPISODE_CHANGE = new EventQueue<>("playback_episode_change");
    public static final EventQueue<PlaybackSegmentChangeEvent> PLAYBACK_SEGMENT_CHANGE = new EventQueue<>("playback_segment_change");
    /**
     * Play tracking, START after the delay and STOP at the end, kept apart from the player state
     * queues above.
     */
    public static final EventQueue<PlaybackEpisodeEvent> PLAYBACK_EPISODE_EVENT = new EventQueue<>("playback_episode_event");
    /**
     * Cast session activity together with the queue the receiver already holds.
     */
    public static final EventQueue<CastSessionStateChangeEvent> CAST_SESSION_STATE_CHANGE = new EventQueue<>("cast_session_state_change");

    // Ads
    public static final EventQueue<AudioAdEvent> AUDIO_AD_EVENT = new EventQueue<>("audio_ad_event");
    /**
     * Ad events come in three granularities: the whole ad, one of its audios, and one of its
     * banners.
     */
    public static final EventQueue<AudioAdAudioEvent> AUDIO_AD_AUDIO_EVENT = new EventQueue<>("audio_ad_audio_event");
    public static final EventQueue<AudioAdBannerEvent> AUDIO_AD_BANNER_EVENT = new EventQueue<>("audio_ad_banner_event");
}
