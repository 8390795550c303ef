/*
 * Keeps at most one episode queue player and drives it for the app. Each load method builds an
 * EpisodesQueue from a pager that matches what is being played (one episode, a show, a user
 * collection or a channel) and hands it to _load. _load either reuses the current player or
 * releases it and creates a cast or local player, depending on whether a cast session is active.
 * Player events come back on the main thread through HandlePlayerEvent: they are republished on
 * the bus, and state events become State changes that also take or give back audio focus, the wifi
 * and wake locks and the headphone-unplug receiver. The handlers subscribed in the constructor
 * react to preference, sorting, channel and cast changes by adjusting or reloading the player.
 */
package com.telmezo.data.playback;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telmezo.data.ads.AdsManager;
import com.telmezo.data.api.ApiClient;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.channel.ChannelRepository;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.CastSessionStateChangeEvent;
import com.telmezo.data.events.ChannelEpisodesChangeEvent;
import com.telmezo.data.events.ChannelStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackQueueChangedEvent;
import com.telmezo.data.events.PlaybackSegmentChangeEvent;
import com.telmezo.data.events.PlaybackSessionStateChangeEvent;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.events.PlayerEvent;
import com.telmezo.data.events.PlayerStateChangeEvent;
import com.telmezo.data.events.PreferenceChangeEvent;
import com.telmezo.data.events.ShowEpisodesSortingChangeEvent;
import com.telmezo.data.locale.LocaleService;
import com.telmezo.data.managers.PreferencesManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Channel;
import com.telmezo.data.models.ChannelEpisode;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.models.UserCollection;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.playback.cast.CastSessionMonitor;
import com.telmezo.data.playback.pager.ChannelEpisodesQueuePager;
import com.telmezo.data.playback.pager.EpisodesListQueuePager;
import com.telmezo.data.playback.pager.ShowEpisodesQueuePager;
import com.telmezo.data.playback.pager.UserCollectionEpisodesQueuePager;
import com.telmezo.data.playback.players.EpisodesCastPlayer;
import com.telmezo.data.playback.players.EpisodesLocalPlayer;
import com.telmezo.data.playback.players.EpisodesQueuePlayer;
import com.telmezo.data.playback.queue.EpisodesQueue;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.repositories.NewsFeedRepository;
import com.telmezo.data.repositories.UserCollectionsRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns at most one EpisodesQueuePlayer at a time and turns its events into State changes and bus
 * events. While playback is local it also holds audio focus, the wifi and wake locks and the
 * AUDIO_BECOMING_NOISY receiver; none of them is taken while a cast session is active, and what
 * local playback took is given back when it moves to cast.
 */
public class PlaybackManager implements AudioManager.OnAudioFocusChangeListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger( PlaybackManager.class);

    /**
     * The manager's own view of playback. _load sets LOADING and release sets NONE; every other
     * value comes from player events in _handlePlayerStateChange, where a LOADED player shows up
     * as PAUSED.
     */
    public static enum State
    {
        NONE,
        LOADING,
        PLAYING,
        BUFFERING,
        PAUSED,
    }

    private final Context _context;
    private final EventBus _bus;
    private final AdsManager _adsManager;
    private final AppConfig _appConfig;
    private final NetworkService _network;
    private final ApiClient _api;
    private final UserManager _userManager;
    private final PreferencesManager _preferences;
    private final EpisodeRepository _episodeRepository;
    private final UserCollectionsRepository _collectionsRepository;
    private final ChannelRepository _channelRepository;
    private final NewsFeedRepository _newsfeedRepository;
    private final CastSessionMonitor _castMonitor;

    /**
     * Both locks are made non-reference-counted in the constructor. Together with the isHeld
     * guards, a single release frees a lock however many acquire calls came before it.
     */
    private final PowerManager.WakeLock _wakeLock;
    private final WifiManager.WifiLock _wifiLock;
    private final AudioManager _audioManager;
    /**
     * Built only on API 26 and later when focus is requested. It is kept because abandoning focus
     * needs the same request object.
     */
    private AudioFocusRequest _focusRequest;

    /**
     * Null whenever nothing is loaded. _load replaces it, and _release releases it and sets it
     * back to null.
     */
    private EpisodesQueuePlayer _player;
    /**
     * Disposed in _release before the player is released, so events the old player emits while
     * shutting down never reach HandlePlayerEvent.
     */
    private @Nullable Disposable _subscription;

    private @NonNull State _state;
    /**
     * Becomes true only when the system grants a request. On cast, _acquireAudioFocus returns true
     * without setting it, so it stays false for the whole cast session.
     */
    private boolean _hasAudioFocus;
    /**
     * Set only on a transient focus loss while playing. It is cleared when focus comes back or is
     * lost for good, so only a pause caused by a transient loss resumes on its own.
     */
    private boolean _shouldResumeSoon;
    private final LocaleService _localeService;

    private NoisyBroadcastReceiver _noisyReceiver;
    /**
     * Kept because Context.unregisterReceiver throws for a receiver that is not registered, and
     * registering twice would need two unregistrations.
     */
    private boolean _noisyReceiverRegistered;

    /**
     * The Disposables returned by the bus subscriptions below are dropped, which is what the
     * CheckResult suppression covers. Each handler observes on the main thread.
     */
    @SuppressLint("CheckResult")
    public PlaybackManager(Context context, EventBus bus, AdsManager adsManager, AppConfig appConfig, NetworkService network, ApiClient api, UserManager userManager, LocaleService localeService, PreferencesManager preferences, @Nullable EpisodeRepository episodeRepository, @Nullable UserCollectionsRepository collectionsRepository, @Nullable ChannelRepository channelRepository, @Nullable NewsFeedRepository newsfeedRepository, @Nullable CastSessionMonitor castMonitor)
    {
        _context = context;
        _bus = bus;
        _adsManager = adsManager;
        _appConfig = appConfig;
        _network = network;
        _api = api;
        _userManager = userManager;
        _preferences = preferences;
        _episodeRepository = episodeRepository;
        _collectionsRepository = collectionsRepository;
        _channelRepository = channelRepository;
        _newsfeedRepository = newsfeedRepository;

        _player = null;
        _shouldResumeSoon = false;
        _state = State.NONE;
        _localeService = localeService;
        _noisyReceiver = new NoisyBroadcastReceiver();
        _noisyReceiverRegistered = false;

        _castMonitor = castMonitor;

        // System services
        _wifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "telmezo:player");
        // With reference counting off, one release() frees the lock. Without this, every extra
        // acquire would need its own release.
        _wifiLock.setReferenceCounted(false);

        _wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telmezo:player");
        _wakeLock.setReferenceCounted(false);

        _audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        _hasAudioFocus = false;

        // Subscribe to bus events
        _bus.queue(EventQueues.PREFERENCE_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new HandlePreferencesChange());
        _bus.queue(EventQueues.SHOW_EPISODES_SORTING_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new HandleSortingChange());

        // The channel handlers call into _channelRepository, so they are registered only when a
        // repository was supplied.
        if (_channelRepository != null) {
            _bus.queue(EventQueues.CHANNEL_EPISODES_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new HandleChannelEpisodesChange());
            _bus.queue(EventQueues.CHANNEL_STATE_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new HandleChannelStateChange());
        }

        // Without a monitor no cast player is ever created, so cast session events are not needed.
        if (_castMonitor != null) {
            _bus.queue(EventQueues.CAST_SESSION_STATE_CHANGE).observeOn(RxSchedulers.mainThread()).subscribe(new HandleCastSessionChange());
        }
    }

    /**
     * Wraps the episode in a one-item list pager. Because force is false, _load may keep the
     * current player when the new queue reports the same container.
     */
    public void load(Episode episode)
    {
        _load(new EpisodesQueue(new EpisodesListQueuePager(Collections.singletonList(episode)), _episodeRepository), false);
    }

    /**
     * The queue pages through the show's episodes and starts at the given episode. A later sorting
     * change for this show rebuilds the pager in HandleSortingChange.
     */
    public void load(Episode episode, Show show)
    {
        _load(new EpisodesQueue(new ShowEpisodesQueuePager(_api, _episodeRepository, show, episode, null), _episodeRepository), false);
    }

    public void load(Episode episode, UserCollection collection)
    {
        // Without a collections repository this call does nothing, and no event or state change is
        // published.
        if (_collectionsRepository == null) {
            return;
        }

        _load(new EpisodesQueue(new UserCollectionEpisodesQueuePager(_collectionsRepository, collection, episode, _userManager.getLoggedUserId()), _episodeRepository), false);
    }

    /**
     * Does nothing when no channel repository was given, in the same way as the collection
     * overload.
     */
    public void load(Channel channel)
    {
        if (_channelRepository != null) {
            _load(_createChannelEpisodesQueue(channel), false);
        }
    }

    /**
     * _release runs first and publishes the episode reset, queue removal and session update while
     * the player still exists. The NONE state event comes after it, so it carries a null episode
     * because _player is already null.
     */
    public void release()
    {
        LOGGER.info( "Releasing");

        _release();
        _setState(State.NONE);
        _notifySession(PlaybackSessionStateChangeEvent.stopped());
    }

    /**
     * Focus is requested before anything else. If it is refused, no lock is taken and the player
     * is not told to play. On cast, the focus and lock helpers skip, so only the player is
     * started.
     */
    public void play()
    {
        if (_player == null) {
            return;
        }

        if (!_acquireAudioFocus()) {
            return;
        }

        _acquireWifiLock();
        _acquireWakeLock();
        _player.play();
    }

    /**
     * Locks and the receiver are not released here. That happens when the player reports PAUSED
     * and _handlePlayerStateChange handles it.
     */
    public void pause()
    {
        if (_player == null) {
            return;
        }

        _player.pause();
    }

    public void seek(long time)
    {
        if (_player == null) {
            return;
        }

        _player.seek(time);
    }

    /**
     * LOADING and NONE count as not loaded. A queue only counts as loaded once the player has
     * reported LOADED, which maps to PAUSED, or a later state.
     */
    public boolean isLoaded()
    {
        return _state.equals(State.PLAYING) || _state.equals(State.BUFFERING) || _state.equals(State.PAUSED);
    }

    public boolean isPlaying()
    {
        // BUFFERING counts as playing. So toggle() pauses during buffering instead of calling
        // play() again.
        return _state.equals(State.PLAYING) || _state.equals(State.BUFFERING);
    }

    public void toggle()
    {
        if (isPlaying()) {
            this.pause();
        }
        else {
            this.play();
        }
    }

    public boolean canMovePrev()
    {
        return _player != null && _player.hasPrev();
    }

    public boolean canMoveNext()
    {
        return _player != null && _player.hasNext();
    }

    /**
     * Checks the queue itself, so an episode only counts if it is in the loaded queue.
     */
    public boolean canMoveTo(Episode episode)
    {
        return _player != null && _player.getQueue().contains(episode);
    }

    public void movePrev()
    {
        if (!canMovePrev()) {
            return;
        }

        _player.movePrev();
    }

    public void moveNext()
    {
        if (!canMoveNext()) {
            return;
        }

        _player.moveNext();
    }

    public void moveTo(Episode episode)
    {
        if (!canMoveTo(episode)) {
            return;
        }

        _player.moveTo(episode);
    }

    /**
     * Returns the ad only while playing or buffering. A paused ad segment gives null, and so does
     * isPlayingAd.
     */
    public @Nullable
    AudioAd getCurrentPlayingAd()
    {
        AudioSegment segment = getCurrentSegment();
        AudioAd ad = segment != null ? segment.getAudioAd() : null;

        return isPlaying() ? ad : null;
    }

    public boolean isPlayingAd()
    {
        return getCurrentPlayingAd() != null;
    }

    public @Nullable Episode getCurrentEpisode()
    {
        if (_player == null) {
            return null;
        }

        return _player.getCurrentEpisode();
    }

    /**
     * The queue's container is the value _load and isContainerLoaded compare to decide whether the
     * same content is already loaded.
     */
    public @Nullable Object getCurrentContainer()
    {
        if (_player == null) {
            return null;
        }

        return _player.getQueue().getContainer();
    }

    public @Nullable AudioSegment getCurrentSegment()
    {
        return _player != null ? _player.getSegment() : null;
    }

    public long getCurrentSegmentPosition()
    {
        return _player != null ? _player.getSegmentPosition() : 0;
    }

    public long getCurrentSegmentDuration()
    {
        return _player != null ? _player.getSegmentDuration() : 0;
    }

    public @Nullable Channel getCurrentChannel()
    {
        // A channel container takes precedence in the title, subtitle and image getters below.
        return getCurrentContainer() instanceof Channel ? (Channel)getCurrentContainer() : null;
    }

    public @Nullable String getCurrentContentTitle()
    {
        Channel channel = getCurrentChannel();
        Episode episode = getCurrentEpisode();

        // Example: with a channel loaded, the title is the channel name and the subtitle is the
        // episode title. Without a channel, the title is the episode title and the subtitle is its
        // show's title.
        return channel != null ? channel.getName() : (episode != null ? episode.getTitle() : null);
    }

    public @Nullable String getCurrentContentSubtitle()
    {
        Channel channel = getCurrentChannel();
        Episode episode = getCurrentEpisode();
        Show show = episode != null ? episode.getShow() : null;

        if (channel != null) {
            return episode != null ? episode.getTitle() : null;
        }
        else if (show != null) {
            return show.getTitle();
        }

        return null;
    }

    public @Nullable String getCurrentContentImageUrl()
    {
        Channel channel = getCurrentChannel();
        Episode episode = getCurrentEpisode();

        return channel != null ? channel.getSquareImageOriginalUrl() : (episode != null ? episode.getImageOriginalUrl() : null);
    }

    public boolean isContainerLoaded(@Nullable Object container)
    {
        if (_player == null) {
            return false;
        }

        // Equality goes through ObjectUtil.safeEquals, the same comparison _load uses for
        // sameContainer.
        return ObjectUtil.safeEquals(container, _player.getQueue().getContainer());
    }

    public @NonNull State getState()
    {
        return _state;
    }

    public long getPosition()
    {
        if (_player == null) {
            return 0;
        }

        return _player.getPosition();
    }

    public long getDuration()
    {
        if (_player == null) {
            return 0;
        }

        return _player.getDuration();
    }

    public List<Episode> getEpisodes()
    {
        if (_player == null) {
            // Returns a new empty list when no player exists, not null.
            return new ArrayList<>();
        }

        return _player.getEpisodes();
    }

    //region Focus

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // On API 26 and later, the listener is registered with a main-looper Handler in
        // _acquireAudioFocus, so this runs on the main thread.
        switch(focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                LOGGER.info( "Re-gained audio focus. Resume playback: " + _shouldResumeSoon);

                if (_shouldResumeSoon) {
                    _shouldResumeSoon = false;
                    // _hasAudioFocus is still true after a transient loss, so the
                    // _acquireAudioFocus call inside play() returns early and playback resumes
                    // without a new request.
                    this.play();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                LOGGER.info( "Audio focus lost. Stopping playback");

                _shouldResumeSoon = false; // Do not auto resume the playback on a later focus gain
                // Focus is released before pause(). When the player later reports PAUSED,
                // _hasAudioFocus is already false, so the session event is stopped rather than
                // paused.
                _releaseWifiLock();
                _releaseAudioFocus();
                _releaseWakeLock();
                this.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is handled the same way as a transient loss. The request built on API 26 and
            // later sets setWillPauseWhenDucked(true), so the system leaves ducking to this
            // listener.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    boolean isPlaying = isPlaying();
                    LOGGER.info( "Audio focus temporarily lost. Pausing playback: " + isPlaying);

                    // Only playback that was actually running is marked for resumption. A user who
                    // had already paused is not started again when focus returns.
                    if (isPlaying) {
                        _shouldResumeSoon = true;
                        this.pause();
                    }
                }
                break;
        }
    }

    /**
     * Registered only while playback is local and playing, and unregistered on every pause-like
     * player state and in _release.
     */
    private class NoisyBroadcastReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LOGGER.info( "Headphones unplugged (AUDIO_BECOMING_NOISY)");
            PlaybackManager.this.pause();
        }
    }

    //endregion

    //region Player

    protected void _release()
    {
        // Disposing first keeps the events emitted by _player.release() away from
        // _handlePlayerStateChange, so they cannot change State after this point.
        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }

        if (_player != null) {
            // Reset current episode
            _bus.publish(EventQueues.PLAYBACK_EPISODE_CHANGE, PlaybackEpisodeChangeEvent.create(null, _player.getCurrentEpisode()));

            // Clear queue
            List<Episode> episodes = _player.getEpisodes();

            // An empty queue publishes no removal event.
            if (episodes.size() > 0) {
                _bus.publish(EventQueues.PLAYBACK_QUEUE_CHANGED, PlaybackQueueChangedEvent.removed(episodes));
            }

            // Notify session
            _notifySession(PlaybackSessionStateChangeEvent.updated());

            // Release player
            _player.release();
            _player = null;
        }

        // These run even when no player exists, so _release also frees focus, locks and the
        // receiver on its own.
        _releaseAudioFocus();
        _releaseWifiLock();
        _releaseWakeLock();
        _unregisterNoisyReceiver();
    }

    protected void _load(EpisodesQueue queue, boolean force)
    {
        // If force is disabled, detect whether we just need to switch the episode on
        // the same queue or not to load anything at all.
        if (!force && _player != null) {
            // A null initial episode means the caller did not name one, as in load(Channel). A
            // queue with the same container then keeps the current player untouched.
            Episode initialEpisode = queue.getInitialEpisode();
            EpisodesQueue lastQueue = _player.getQueue();
            boolean sameContainer = ObjectUtil.safeEquals(lastQueue.getContainer(), queue.getContainer());
            boolean sameCurrentEpisode = initialEpisode != null && ObjectUtil.safeEquals(lastQueue.getCurrentEpisode(), initialEpisode);

            if (sameContainer && initialEpisode == null) {
                return;
            }
            else if (sameContainer && sameCurrentEpisode) {
                return;
            }
            else if (sameContainer && initialEpisode != null && lastQueue.contains(initialEpisode)) {
                this.pause();
                this.moveTo(initialEpisode);
                return;
            }
        }

        // Release anything currently running
        this._release();

        // Creates a new player instance for the current queue
        LOGGER.info( "Loading queue: " + queue);
        // _player is null at this point, so the LOADING event carries a null episode. The event is
        // skipped if the state was already LOADING.
        _setState(State.LOADING);

        // Create the player instance according to cast session state.
        _player = _instancePlayer(queue);
        // Preferences are applied before subscribing and loading, so the new player starts with
        // the current continuous-play and speed settings.
        _player.setContinuousPlaybackEnabled(_preferences.isPlaybackContinuousEnabled());
        _player.setSpeed(_preferences.getPlaybackSpeed());

        // Subscribe to player events
        _subscription = _player.observe().observeOn(RxSchedulers.mainThread()).subscribe(new HandlePlayerEvent());

        // Load the queue into the player
        _player.load();
    }

    protected EpisodesQueuePlayer _instancePlayer(EpisodesQueue queue)
    {
        // The choice is made once, at load time. A later change in the cast session reaches
        // HandleCastSessionChange, which reloads with force so this method runs again.
        boolean isCastEnabled = _castMonitor != null && _castMonitor.isSessionActive();
        return isCastEnabled ? new EpisodesCastPlayer(_context, _bus, _appConfig, queue) : new EpisodesLocalPlayer(_context, _bus, _adsManager, _appConfig, _network, _episodeRepository, queue);
    }

    //endregion

    //region Capabilities

    protected void _registerNoisyReceiver()
    {
        // The flag makes repeated PLAYING events register the receiver only once.
        if (_noisyReceiverRegistered) {
            return;
        }

        // Skip on cast
        if (_castMonitor != null && _castMonitor.isSessionActive()) {
            return;
        }

        LOGGER.debug("Register to AUDIO_BECOMING_NOISY event");
        // The flag is set before registering, and _unregisterNoisyReceiver uses the same flag to
        // decide whether to unregister.
        _noisyReceiverRegistered = true;
        _context.registerReceiver(_noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    protected void _unregisterNoisyReceiver()
    {
        if (!_noisyReceiverRegistered) {
            return;
        }

        LOGGER.debug("Unregister from AUDIO_BECOMING_NOISY event");
        _noisyReceiverRegistered = false;
        _context.unregisterReceiver(_noisyReceiver);
    }

    protected boolean _acquireAudioFocus()
    {
        // Once focus is held, repeated play() calls and PLAYING events return here without sending
        // a new request.
        if (_hasAudioFocus) {
            return true;
        }

        // Skip on CAST
        if (_castMonitor != null && _castMonitor.isSessionActive()) {
            // Returns true so play() continues on cast, but _hasAudioFocus stays false.
            return true;
        }

        LOGGER.info("Acquiring audio focus");

        // Request focus
        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Delayed gain is refused, so the result is either granted or failed and never
            // delayed. The main-looper Handler delivers focus callbacks on the main thread.
            _focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this, new Handler(Looper.getMainLooper()))
                    .build();

            result = _audioManager.requestAudioFocus(_focusRequest);
        }
        else {
            result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // A refused request makes play() return before the locks are taken or the player is
        // started. The PLAYING handler ignores this result.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOGGER.error("Failed to acquire audio focus");
            return false;
        }

        _hasAudioFocus = true;
        return true;
    }

    protected void _acquireWifiLock()
    {
        // isHeld is checked first so a held lock is not acquired again.
        if (_wifiLock.isHeld()) {
            return;
        }

        // Skip on CAST
        if (_castMonitor != null && _castMonitor.isSessionActive()) {
            return;
        }

        LOGGER.debug("Acquiring wifi lock");
        _wifiLock.acquire();
    }

    protected void _acquireWakeLock()
    {
        if (_wakeLock.isHeld()) {
            return;
        }

        // Skip on CAST
        if (_castMonitor != null && _castMonitor.isSessionActive()) {
            return;
        }

        LOGGER.debug("Acquiring wake lock");
        _wakeLock.acquire();
    }

    /**
     * On API 26 and later, focus is abandoned through the stored request object. On older versions
     * it is abandoned through this listener, which matches how _acquireAudioFocus requested it.
     */
    protected void _releaseAudioFocus()
    {
        if (!_hasAudioFocus) {
            return;
        }

        LOGGER.info("Releasing audio focus");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_focusRequest != null) {
                _audioManager.abandonAudioFocusRequest(_focusRequest);
                _focusRequest = null;
            }
        }
        else {
            _audioManager.abandonAudioFocus(this);
        }

        _hasAudioFocus = false;
    }

    protected void _releaseWifiLock()
    {
        if (!_wifiLock.isHeld()) {
            return;
        }

        LOGGER.debug("Releasing wifi lock");
        _wifiLock.release();
    }

    protected void _releaseWakeLock()
    {
        if (!_wakeLock.isHeld()) {
            return;
        }

        LOGGER.debug("Releasing wake lock");
        _wakeLock.release();
    }

    //endregion

    //region Events

    private void _setState(@NonNull State state)
    {
        // Repeating the same state publishes nothing. For example, several BUFFERING events in a
        // row produce a single bus event.
        if (_state == state) {
            return;
        }

        LOGGER.info(String.format("Event change: %s -> %s", _state, state));
        _state = state;
        // The event carries whichever episode the player reports at the moment of the change,
        // which is null during release and loading.
        _bus.publish(EventQueues.PLAYBACK_STATE_CHANGE, PlaybackStateChangeEvent.create(state, this.getCurrentEpisode()));
    }

    private void _notifySession(@NonNull PlaybackSessionStateChangeEvent event)
    {
        LOGGER.debug("Session state change: " + event.getState());
        _bus.publish(EventQueues.PLAYBACK_SESSION_STATE_CHANGE, event);
    }

    /**
     * Maps player states onto State and ties resources to them. PLAYING takes focus, locks and the
     * receiver, and every pause-like state releases the locks and the receiver but keeps audio
     * focus.
     */
    private void _handlePlayerStateChange(PlayerStateChangeEvent event)
    {
        switch (event.getState()) {
            case BUFFERING:
                _setState(State.BUFFERING);
                break;
            // Resources are taken here as well as in play(), so they are held whenever the player
            // reports playing, whatever started it. The guards turn repeat calls into no-ops.
            case PLAYING:
                _setState(State.PLAYING);
                _notifySession(PlaybackSessionStateChangeEvent.playing());
                _acquireAudioFocus();
                _acquireWifiLock();
                _acquireWakeLock();
                _registerNoisyReceiver();
                break;
            case LOADED:
                // A freshly loaded queue that has not started reports as PAUSED, which makes
                // isLoaded() true.
                _setState(State.PAUSED);
                break;
            // Events that force the paused state, whatever internal
            // state the player was in when receiving them (IDLE: a cast receiver stopped by another
            // sender; a released player is no longer observed)
            case IDLE:
            case ERROR:
            case PAUSED:
            case ENDED:
                _setState(State.PAUSED);
                _unregisterNoisyReceiver();
                _releaseWifiLock();
                _releaseWakeLock();

                // The choice of session event follows focus. After a permanent focus loss, and
                // throughout a cast session where focus is never taken, a pause publishes stopped;
                // otherwise it publishes paused.
                if (_hasAudioFocus) {
                    _notifySession(PlaybackSessionStateChangeEvent.paused());
                } else {
                    _notifySession(PlaybackSessionStateChangeEvent.stopped());
                }
                break;
            default:
                break;
        }
    }

    //endregion

    /**
     * The player taking over starts the current episode where this one is (only a tracked play
     * saved a position, and not before the new player read it).
     */
    private void _keepPosition()
    {
        Episode current = getCurrentEpisode();
        // Callers run this before _load. After _release, getPosition() returns 0 because _player
        // is null. Live episodes get no stored position.
        if (current != null && !current.isLive()) {
            current.setPlayedLastPosition(getPosition());
        }
    }

    private EpisodesQueue _createChannelEpisodesQueue(Channel channel)
    {
        // Used by load(Channel) and by both reloads in HandleChannelEpisodesChange, so every
        // channel queue is built the same way.
        return new EpisodesQueue(new ChannelEpisodesQueuePager(_channelRepository, channel, _userManager.getLoggedUserId()), _episodeRepository);
    }

    //region Event handlers

    private class HandlePlayerEvent extends DefaultConsumer<PlayerEvent>
    {
        protected void _accept(PlayerEvent event)
        {
            // Queue, episode and segment events are republished on their bus queues and also mark
            // the session as updated. State events go to _handlePlayerStateChange instead.
            if (event instanceof PlaybackQueueChangedEvent) {
                _bus.publish(EventQueues.PLAYBACK_QUEUE_CHANGED, (PlaybackQueueChangedEvent)event);
                _notifySession(PlaybackSessionStateChangeEvent.updated());
            }
            else if (event instanceof PlaybackEpisodeChangeEvent) {
                _bus.publish(EventQueues.PLAYBACK_EPISODE_CHANGE, (PlaybackEpisodeChangeEvent)event);
                _notifySession(PlaybackSessionStateChangeEvent.updated());
            }
            else if (event instanceof PlaybackSegmentChangeEvent) {
                _bus.publish(EventQueues.PLAYBACK_SEGMENT_CHANGE, (PlaybackSegmentChangeEvent)event);
                _notifySession(PlaybackSessionStateChangeEvent.updated());
            }
            else if (event instanceof PlayerStateChangeEvent) {
                _handlePlayerStateChange((PlayerStateChangeEvent) event);
            }
        }
    }

    private class HandleSortingChange extends DefaultConsumer<ShowEpisodesSortingChangeEvent>
    {
        protected void _accept(ShowEpisodesSortingChangeEvent event)
        {
            Show eventShow = event.getShow();

            // Acts only when the changed show is the loaded container. Other shows' sorting
            // changes are ignored.
            if (!isContainerLoaded(eventShow)) { return; }

            LOGGER.info("Reverse show episodes order");

            // Keeps the current episode and replaces the rest of the queue with a new pager
            // anchored at it. Playback continues uninterrupted, and the new order applies after
            // the current episode.
            _player.getQueue().clearButKeepCurrent(new ShowEpisodesQueuePager(_api, _episodeRepository, eventShow, getCurrentEpisode(), null));
        }
    }

    private class HandleChannelEpisodesChange extends DefaultConsumer<ChannelEpisodesChangeEvent>
    {
        protected void _accept(ChannelEpisodesChangeEvent event)
        {
            final Channel channel = event.getChannel();

            if (!isContainerLoaded(channel)) { return; }

            LOGGER.info("Episodes changed for channel " + event.getChannel().getChannelId());

            // The first episode is fetched on the io scheduler and handled on the main thread,
            // where the player is used.
            _channelRepository.getFirstChannelEpisode(_userManager.getLoggedUserId(), channel.getChannelId()).subscribeOn(RxSchedulers.io()).observeOn(RxSchedulers.mainThread()).subscribe(new DefaultObserver<ChannelEpisode>()
            {
                protected void _onNext(ChannelEpisode channelEpisode)
                {
                    // If in the meanwhile the channel has been unloaded we should do nothing anymore
                    if (!isContainerLoaded(channel)) {
                        LOGGER.info("Channel " + channel.getChannelId() + " not loaded anymore, do nothing");
                        return;
                    }

                    // If the channel has no episodes we don't have to take any action
                    if (channelEpisode == null) {
                        LOGGER.info("Channel " + channel.getChannelId() + " has no episodes, do nothing");
                        return;
                    }

                    // If the channel is not playing, we can just force reload it so that if the user
                    // press the play button it will play the latest episode
                    else if (!isPlaying()) {
                        LOGGER.info("Channel " + channel.getChannelId() + " is not currently playing, reload it");
                        // Force skips _load's same-container early return, which would otherwise
                        // keep the old queue for this same channel.
                        _load(_createChannelEpisodesQueue(channel), true);
                    }

                    // If the channel is playing and the currently playing episode is the top of the channel,
                    // we just should clear the queue (pre-loaded episodes)
                    else if (ObjectUtil.safeEquals(channelEpisode.getEpisode(), getCurrentEpisode())) {
                        LOGGER.info("Channel " + channel.getChannelId() + " is playing, and the episode is the same, clear the queue");

                        // Clear the list of current episodes except the current live one
                        // to allow the channel to recompute the list
                        _player.getQueue().clearButKeepCurrent();
                    }

                    // If the first item of the channel is not a breaking episode, we assume we can just
                    // clear the current episodes because the new one will be added there
                    else if (!channelEpisode.isBreaking()) {
                        LOGGER.info("Channel " + channel.getChannelId() + " is playing, and the episode IS NOT BREAKING, clear the queue");

                        // Clear the list of current episodes except the current live one
                        // to allow the channel to add the new one on top
                        _player.getQueue().clearButKeepCurrent();
                    }

                    // If the first item of the channel is breaking, we assume we have to jump on that one
                    // by restarting the whole queue
                    else {
                        LOGGER.info("Channel " + channel.getChannelId() + " is playing, and the episode IS BREAKING, reload the channel and re-trigger playback");

                        // Reload the channel and replace the actual one
                        _load(_createChannelEpisodesQueue(channel), true);
                        // _load leaves the new player loading, and play() asks it to start. Focus
                        // and locks are taken again because _load released them.
                        play();
                    }
                }
            });
        }
    }

    private class HandleChannelStateChange extends DefaultConsumer<ChannelStateChangeEvent>
    {
        protected void _accept(ChannelStateChangeEvent event)
        {
            if (event.getState() != ChannelStateChangeEvent.State.REMOVED) {
                return;
            }

            for (Channel channel : event.getChannels()) {
                // After the first matching release, _player is null and isContainerLoaded returns
                // false, so release runs at most once per event.
                if (isContainerLoaded(channel)) {
                    release();
                }
            }
        }
    }

    private class HandlePreferencesChange extends DefaultConsumer<PreferenceChangeEvent>
    {
        protected void _accept(PreferenceChangeEvent event)
        {
            // Only these two preference names are handled. Each one is read back from _preferences
            // rather than taken from the event.
            if ("spPlaybackContinuous".equals(event.getName())) {
                boolean isContinuousEnabled = _preferences.isPlaybackContinuousEnabled();

                LOGGER.info("Continuous playback changed to: " + isContinuousEnabled);

                // Without a player the new value is not lost, because the next _load reads both
                // preferences again.
                if (_player != null) {
                    _player.setContinuousPlaybackEnabled(isContinuousEnabled);
                }
            }

            if ("spPlaybackSpeed".equals(event.getName())) {
                float playbackSpeed = _preferences.getPlaybackSpeed();

                LOGGER.info("Playback speed changed to: " + playbackSpeed);

                if (_player != null) {
                    _player.setSpeed(playbackSpeed);
                }
            }
        }
    }

    private class HandleCastSessionChange extends DefaultConsumer<CastSessionStateChangeEvent>
    {
        protected void _accept(CastSessionStateChangeEvent event)
        {
            if (event.isActive()) {
                // An active session that already has episodes is restored from the cast device's
                // own list and current episode, rather than from the local queue.
                if (event.getCurrentEpisode() != null && !event.getLoadedEpisodes().isEmpty()) {
                    LOGGER.info("Restoring CAST playback");
                    EpisodesListQueuePager pager = new EpisodesListQueuePager(event.getLoadedEpisodes(), event.getCurrentEpisode());
                    // Force is needed because the rebuilt queue may report the same container as
                    // the current one, and _load would otherwise return early.
                    _load(new EpisodesQueue(pager, _episodeRepository), true);
                }

                else if (_player != null) {
                    LOGGER.info("Moving playback to CAST");
                    // The position is saved into the current episode before _load releases the
                    // local player, so the cast player can start there.
                    _keepPosition();
                    EpisodesListQueuePager pager = new EpisodesListQueuePager(_player.getEpisodes(), _player.getCurrentEpisode());
                    _load(new EpisodesQueue(pager, _episodeRepository), true);
                }
            }
            else {
                // The queue is rebuilt from the cast player's list and current episode.
                // _instancePlayer creates a local player once the monitor no longer reports an
                // active session.
                if (_player != null) {
                    LOGGER.info("Moving playback off CAST");
                    _keepPosition();
                    EpisodesListQueuePager pager = new EpisodesListQueuePager(_player.getEpisodes(), _player.getCurrentEpisode());
                    _load(new EpisodesQueue(pager, _episodeRepository), true);
                }
            }
        }
    }

    //endregion
}
