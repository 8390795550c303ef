package com.telmezo.data.playback.players;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackEpisodeEvent;
import com.telmezo.data.events.PlaybackQueueChangedEvent;
import com.telmezo.data.events.PlaybackSegmentChangeEvent;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.cast.MediaQueueItemFactory;
import com.telmezo.data.playback.cast.MediaStatusHelper;
import com.telmezo.data.playback.queue.EpisodesQueue;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.time.AndroidStopwatch;
import com.telmezo.data.time.Stopwatch;
import com.telmezo.data.util.FunctionalUtil;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.StringUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("DefaultLocale")
public class EpisodesCastPlayer extends EpisodesQueuePlayer {

    private final static Logger LOGGER = LoggerFactory.getLogger(EpisodesCastPlayer.class);

    private final EventBus _bus;
    private final RemoteMediaClient _castClient;
    private final RemoteMediaClient.Listener _castClientListener;
    private final MediaQueueItemFactory _itemFactory;
    private final Stopwatch _stopwatch;
    private Episode _currentEpisode;
    private Disposable _startSubscription;
    private List<Episode> _episodesToAdd;
    private int _episodesToAddPosition;

    public EpisodesCastPlayer(Context context, EventBus bus, AppConfig config, EpisodesQueue queue) {
        // The listener is not attached here; it is added once the queue load completes.
        super("cast_queue", queue);

        // Store the event bus
        _bus = bus;

        // Our stopwatch
        _stopwatch = _createStopwatch();

        // This listener handle events from cast player
        _castClientListener = new CastClientListener();

        // Get the instance of GoogleCast Player
        _castClient = getRemoteMediaClient(context);
        _itemFactory = getMediaQueueItemFactory(config);
    }
    /**
     * Requires a current cast session; none of the calls in this chain is null-checked.
     */
    protected RemoteMediaClient getRemoteMediaClient(Context context) {
        return CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }
    protected MediaQueueItemFactory getMediaQueueItemFactory(AppConfig config) {
        return new MediaQueueItemFactory.Android(config);
    }

    @Override
    public long getSegmentPosition() {
        return _castClient.getApproximateStreamPosition();
    }

    @Override
    public long getSegmentDuration() {
        return _castClient.getStreamDuration();
    }

    @Override
    protected void _play() {

        // Ignore in case we are accessing an invalid state
        if (_castClient.getMediaStatus() == null) {
            return;
        }

        // If the remote audio queue is empty, let's recreate it.
        // The queue can be empty when the playback is started while
        // casting the audio.
        if (_castClient.getMediaStatus().getQueueItemCount() == 0) {
            _reloadQueue();

        } else {
            // Make the cast player start playing, so this may actually
            // start buffering before playing
            _castClient.play();
        }
    }

    private void _reloadQueue() {

        List<Episode> episodes = getQueue().getEpisodes();
        // With an empty local queue the receiver is left untouched and play does nothing.
        if (episodes.isEmpty()) {
            LOGGER.debug("RELOAD: nothing to load");
            return;
        }
        final Episode currentEpisode = getQueue().getCurrentEpisode();
        List<MediaQueueItem> itemsToAdd = _itemFactory.encode(episodes);
        // indexOf returns -1 when the current episode is not in the list; the clamp then starts
        // the remote queue at its first item.
        int startIndex = Math.max(0, currentEpisode != null ? episodes.indexOf(currentEpisode) : 0);
        if (itemsToAdd.size() == 0) {
            // Unable to add episodes to the queue
            return;
        }

        LOGGER.debug(String.format("[%s] reloading %d episodes to queue", getName(), itemsToAdd.size()));
        MediaQueueItem[] items = itemsToAdd.toArray(new MediaQueueItem[itemsToAdd.size()]);
        // queueLoad replaces the whole receiver queue, starting at startIndex with repeat off.
        _castClient.queueLoad(items, startIndex, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
    }

    @Override
    protected void _pause() {

        // Make the cast player pause what it is playing
        _castClient.pause();
    }

    @Override
    protected void _seek(long position) {
        _castClient.seek(position);
    }

    @Override
    protected long _getPosition() {
        return _castClient.getApproximateStreamPosition();
    }

    @Override
    protected long _getDuration() {
        return _castClient.getStreamDuration();
    }

    @Override
    protected void _moveTo(Episode episode, boolean seek, boolean autoplay) {

        // Is the episode already in the remote queue?
        int itemId = findItemIdForEpisode(episode, _castClient.getMediaStatus());

        // If it is, move to it immediately, otherwise the RECEIVER queue is not built yet,
        // so we have no way to jump to the requested position: it will be queued using the
        // QUEUE as source of truth
        if (itemId >= 0) {
            // Do not call jump to item event in case we are already playing the item
            if (_castClient.getCurrentItem() == null || itemId != _castClient.getCurrentItem().getItemId()) {
                LOGGER.debug(String.format("[%s] Jump to item %d", getName(), itemId));
                _castClient.queueJumpToItem(itemId, null);
            }

        } else {
            // Only the remote jump is skipped; the local current episode is still updated below.
            LOGGER.debug(String.format("[%s] Episodes not ready in the remote queue. Ignore move to episode %d", getName(), episode.getEpisodeId()));
        }

        // Let's consider it the current episode, so when the move is complete and
        // the start event dispatched, we will know it
        if (!ObjectUtil.safeEquals(episode, _currentEpisode)) {
            _notify(PlaybackEpisodeChangeEvent.create(episode, _currentEpisode));
            _notify(PlaybackSegmentChangeEvent.create(episode, null));
        }
        _currentEpisode = episode;

        // Should we autoplay once the move is complete?
        if (autoplay) {
            // BUFFERING is set before the play request so the state reflects the pending start
            // before the receiver reports back.
            _setState(State.BUFFERING);
            _castClient.play();
        }
    }

    @Override
    protected void _release() {
        super._release();

        // Stop listen to cast events
        _castClient.removeListener(_castClientListener);

        // If current episode is set, let's consider the playback stopped
        _notify(PlaybackEpisodeChangeEvent.create(null, getCurrentEpisode()));
        _notify(PlaybackSegmentChangeEvent.create(null, null));
    }

    @Override
    protected void _onPlaybackQueueEpisodesLoaded(List<Episode> episodesToAdd) {
        LOGGER.debug(String.format("[%s] Episodes to load: %s", getName(), episodesToAdd));

        final Episode currentEpisode;
        List<MediaQueueItem> itemsToAdd;

        // Special case: the receiver is already running (ie. because the cast
        // remote audio queue is kept). In this case we cannot simply
        // replace the queue, but we need to only add additional episodes
        // (at the tail) and set the current episodes
        boolean receiverRunning = _castClient.getMediaStatus() != null && _castClient.getCurrentItem() != null;
        if (receiverRunning) {

            // Find out the episodes that haven't been loaded yet
            List<Episode> castLoadedEpisodes = _itemFactory.decode(_castClient.getMediaStatus().getQueueItems());
            // Only episodes not already in the receiver queue are kept, matched by Episode
            // equality after decoding the remote items.
            episodesToAdd = FunctionalUtil.filter(episodesToAdd, new Predicate<Episode>() {
                @Override
                public boolean test(Episode episode) throws Exception {
                    return !castLoadedEpisodes.contains(episode);
                }
            });
            // the current episode is the one already loaded (so we will preserve playback)
            currentEpisode = _itemFactory.decode(_castClient.getCurrentItem());

        } else {
            // If the receiver state is IDLE, it means that no episodes have been
            // loaded to the queue yet, so the episode to be played is the first one
            currentEpisode = episodesToAdd.get(0);
        }

        // Encode the requested episodes to a queue item
        itemsToAdd = _itemFactory.encode(episodesToAdd);

        // Define the list of episodes to be added to the queue and the
        // start index
        int startIndex = Math.max(0, currentEpisode != null ? episodesToAdd.indexOf(currentEpisode) : 0);

        // Add episodes to the queue
        if (itemsToAdd.size() > 0) {
            // Add new items to the queue
            LOGGER.debug(String.format("[%s] loading %d episodes to queue", getName(), itemsToAdd.size()));
            MediaQueueItem[] items = itemsToAdd.toArray(new MediaQueueItem[itemsToAdd.size()]);
            if (receiverRunning) {
                // Append (before no item), so the receiver keeps playing its current item
                _castClient.queueInsertItems(items, MediaQueueItem.INVALID_ITEM_ID, null);
            } else {
                _castClient.queueLoad(items, startIndex, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
            }
        }

        // Move the queue to current episode (if exists)
        if (currentEpisode != null) {
            LOGGER.debug(String.format("[%s] move to loading episode %d", getName(), currentEpisode.getEpisodeId()));
            // Moving after the load keeps the local queue's current episode aligned with what the
            // receiver plays.
            moveTo(currentEpisode);
        }
    }

    @Override
    protected void _onPlaybackQueueEpisodesLoadComplete() {

        // The state always passes through LOADED before any buffering or playing state read from
        // the receiver.
        _setState(State.LOADED);

        if (_castClient.isBuffering()) {
            _setState(State.BUFFERING);
        } else if (_castClient.isPlaying()) {
            _setState(State.PLAYING);
        }

        // Start listening to cast events
        _castClient.addListener(_castClientListener);
    }

    @Override
    protected void _onPlaybackQueueEpisodesAdded(PlaybackQueueChangedEvent event) {
        LOGGER.debug(String.format("[%s] ADD: Episodes to add: %s", getName(), event.getEpisodes()));

        // If the episodes haven't been loaded yet, let's postpone adding
        // them when the loading complete
        if (_castClient.getMediaStatus() == null) {
            // Save episodes and position to add
            _episodesToAdd = event.getEpisodes();
            // A later add event arriving before the load completes replaces these values rather
            // than adding to them.
            _episodesToAddPosition = event.getPosition();

            // Wait until load completes
            LOGGER.debug(String.format("[%s] ADD: wait until load completes", getName()));
            return;
        }

        // Enqueue episodes to play
        _addEpisodes(event.getEpisodes(), event.getPosition());
    }

    private void _addEpisodes(final List<Episode> episodes, int toPosition) {
        List<Episode> filteredEpisodes;

        // Find out the episodes that haven't been loaded yet
        List<Episode> castLoadedEpisodes = _itemFactory.decode(_castClient.getMediaStatus().getQueueItems());
        LOGGER.debug(String.format("[%s] ADD: Episodes on CAST: %s", getName(), castLoadedEpisodes));
        filteredEpisodes = FunctionalUtil.filter(episodes, new Predicate<Episode>() {
            @Override
            public boolean test(Episode episode) throws Exception {
                return !castLoadedEpisodes.contains(episode);
            }
        });
        // If the list is empty it means we've already added those episodes to the
        // remote queue
        if (filteredEpisodes.size() == 0) {
            LOGGER.debug(String.format("[%s] ADD: no episodes to add to CAST", getName()));
            return;
        }

        // Encode to MediaQueueItem and add to the queue
        List<MediaQueueItem> itemsToAdd = _itemFactory.encode(filteredEpisodes);
        if (itemsToAdd.size() == 0) {
            // Unable to add episodes to the queue
            LOGGER.warn(String.format("[%s] ADD: Unable to add episodes to queue", getName()));
            return;
        }

        MediaQueueItem[] items = itemsToAdd.toArray(new MediaQueueItem[itemsToAdd.size()]);
        // The Cast queue insert takes an item id to insert before, not a position; the Cast
        // SDK's invalid item id appends at the tail. With 3 remote items, position 1 inserts
        // before the second item's id, while position 3 or more falls back to it and appends.
        int beforeItemId = _castClient.getMediaStatus().getQueueItemCount() > toPosition ? _castClient.getMediaStatus().getQueueItem(toPosition).getItemId() : MediaQueueItem.INVALID_ITEM_ID;

        LOGGER.debug(String.format("[%s] ADD: adding %d items (%d episodes) to queue at position %d (item id: %d)", getName(), items.length, filteredEpisodes.size(), toPosition, beforeItemId));
        _castClient.queueInsertItems(items, beforeItemId, null);
    }

    @Override
    protected void _onPlaybackQueueEpisodesRemoved(PlaybackQueueChangedEvent event) {
        LOGGER.debug(String.format("[%s] REMOVE: Episodes to remove: %s", getName(), event.getEpisodes()));
        int[] idsToRemove;

        // If the remote queue isn't available, there is nothing we can remove
        if (_castClient.getMediaStatus() == null || _castClient.getMediaStatus().getQueueItems() == null) {
            // We don't expect to be here (as these episodes have been added before)
            LOGGER.warn(String.format("[%s] REMOVE: Unable to remove episodes from queue", getName()));
            return;
        }

        // Iterate through remote queue and make a list of ids matching the episodes to be removed
        idsToRemove = new int[event.getEpisodes().size()];
        int i = 0;
        for (MediaQueueItem item : _castClient.getMediaStatus().getQueueItems()) {
            Episode episode = _itemFactory.decode(item);
            if (episode != null && event.getEpisodes().contains(episode)) {
                idsToRemove[i++] = item.getItemId();
            }
        }
        if (i == 0) {
            // No items to remove
            return;
        } else if (i < idsToRemove.length) {
            // Some items to remove, but shorted than remote
            idsToRemove = Arrays.copyOf(idsToRemove, i);
        }

        LOGGER.debug(String.format("[%s] REMOVE: removing %d items (%d episodes) from queue", getName(), idsToRemove.length, event.getEpisodes().size()));
        _castClient.queueRemoveItems(idsToRemove, null);
    }

    /**
     * Update the internal state of the AudioPlayer based the state
     * of the audio progressing on the Cast device
     */
    private void _updateCurrentState() {

        // Ignore in case we are accessing an invalid state
        if (_castClient == null || _castClient.getMediaInfo() == null) {
            return;
        }

        LOGGER.debug(String.format("[%s] try to update state", getName()));
        final State prevState = getState();
        final int playerState = _castClient.getPlayerState();
        final int reason = _castClient.getIdleReason();

        // Update current state based on cast player events
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                LOGGER.debug(String.format("[%s] Playback started", getName()));
                _setState(State.PLAYING);
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                // A receiver that reports paused while we are still loading has finished loading,
                // not been paused by the user.
                if (prevState == State.LOADING) {
                    LOGGER.debug(String.format("[%s] Loading completed", getName()));
                    _setState(State.LOADED);
                } else {
                    LOGGER.debug(String.format("[%s] Playback paused", getName()));
                    _setState(State.PAUSED);
                }
                break;

            case MediaStatus.PLAYER_STATE_BUFFERING:
                LOGGER.debug(String.format("[%s] Start buffering", getName()));
                _setState(State.BUFFERING);
                break;

            case MediaStatus.PLAYER_STATE_IDLE:
                switch (reason) {
                    case MediaStatus.IDLE_REASON_CANCELED:
                        LOGGER.debug(String.format("[%s] Playback stopped", getName()));
                        _setState(State.IDLE);
                        break;

                    // A finished idle only counts as ENDED when coming from PLAYING; from any
                    // other state it is ignored, so completion is published at most once per
                    // playback.
                    case MediaStatus.IDLE_REASON_FINISHED:
                        switch (prevState) {
                            case PLAYING:
                                LOGGER.debug(String.format("[%s] Playback completed", getName()));
                                _setState(State.ENDED);
                                break;
                        }
                        break;

                    case MediaStatus.IDLE_REASON_ERROR:
                        LOGGER.debug(String.format("[%s] Playback error", getName()));
                        _setState(State.ERROR);
                        break;

                    // Interrupted means another load replaced the current item, so playback is
                    // expected to resume shortly.
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        LOGGER.debug(String.format("[%s] Playback interrupted by a load", getName()));
                        _setState(State.BUFFERING);
                        break;
                }
                break;
        }
    }

    private void _updateCurrentEpisode() {
        if (_castClient == null || _castClient.getMediaStatus() == null) {
            return;
        }

        LOGGER.debug(String.format("[%s] try to update current episode", getName()));

        final Episode prevEpisode = getQueue().getCurrentEpisode();
        final Episode currentEpisode = _itemFactory.decode(_castClient.getCurrentItem());
        // Nothing happens when either side is unknown or both already match.
        if (prevEpisode != null && currentEpisode != null && !ObjectUtil.safeEquals(prevEpisode, currentEpisode)) {
            // Switch to current cast episode. Please note that the CAST and local queues share
            // the same logic to customize the episodes and therefore we expect that the
            //   prevEpisode.equals(currentEpisode)
            //
            // However, CAST playback can be re-started also by third parties devices (ie. a mobile
            // device controlling the CAST playback), then the CAST server can provide an
            // out of sync episodes, but we need anyway to sync them. For this reason we move
            // to the local queue's instance of the episode
            int position = getQueue().getEpisodes().indexOf(currentEpisode);
            if (position < 0) {
                // The current episode is missing from the local queue. This may be caused by
                // a delay on sync of updates. For example, if the current CAST remote queue
                // is   [a,b,c]
                // and a 4th item is added to the local queue
                //   [a,b,c,d]
                // and just after the remove a second item is removed from the local queue
                //   [a,c,d]
                // we got an event saying the current CAST playback must be updated to 'b',
                // however that episode is not in the local queue anymore
                return;
            }
            Episode queueEpisode = getQueue().getEpisodes().get(position);
            LOGGER.debug(String.format("[%s] update current episode to %d from %s (CAST -> QUEUE)", getName(), queueEpisode.getEpisodeId(), prevEpisode));
            moveTo(queueEpisode);
        }
    }

    @Override
    protected void _onPreStateChange(State prevState, State newState) {
        super._onPreStateChange(prevState, newState);

        // PLAYING schedules the delayed start event; PAUSED, IDLE and ERROR publish an incomplete
        // stop; ENDED publishes a completed stop.
        switch (newState) {
            case PLAYING:
                _scheduleNotifyStart();
                break;

            case PAUSED:
            case IDLE:
            case ERROR:
                _notifyStop(false);
                break;

            case ENDED:
                // Get the full playback
                _notifyStop(true);
                break;
        }
    }

    protected Stopwatch _createStopwatch() {
        return new AndroidStopwatch();
    }

    /**
     * A running stopwatch means a start is already scheduled or published for this playback, so
     * repeated PLAYING states do not schedule twice. The start event is delayed by the per-episode
     * delay in milliseconds.
     */
    private void _scheduleNotifyStart() {
        if (_stopwatch.isStarted()) {
            return;
        }
        if (_currentEpisode == null) {
            LOGGER.error(String.format("[%s] state changed too soon for scheduling start", getName()));
            return;
        }

        _stopwatch.start();
        _startSubscription = RxSchedulers.mainThread().scheduleDirect(
            new NotifyStart(),
            PlaybackEpisodeEvent.startDelayForEpisode(_currentEpisode),
            TimeUnit.MILLISECONDS
        );
    }

    private void _notifyStart() {
        if (!_stopwatch.isStarted()) {
            return;
        }
        if (_currentEpisode == null) {
            LOGGER.error(String.format("[%s] state changed too soon for tracking start", getName()));
            return;
        }

        // Clearing the subscription is the marker _notifyStop reads to know the start event was
        // published, so it must happen here and nowhere else.
        _startSubscription = null;
        _bus.publish(EventQueues.PLAYBACK_EPISODE_EVENT, PlaybackEpisodeEvent.start(
            _currentEpisode, _stopwatch.getStart(), getPosition(), false));
    }

    private void _notifyStop(boolean completed) {
        if (!_stopwatch.isStarted()) {
            return;
        }
        if (_currentEpisode == null) {
            LOGGER.error(String.format("[%s] state changed too soon for tracking stop", getName()));
            return;
        }

        // Determine whether the playback has been stopped or it was
        // completed (ended)
        _stopwatch.stop();
        // A null subscription means the delayed start already ran and published; only then is a
        // matching stop published. Otherwise the pending start is cancelled, so a playback shorter
        // than the start delay produces neither event.
        if (_startSubscription == null) {
            // Start event has been notified: let's notify also stop event
            _bus.publish(EventQueues.PLAYBACK_EPISODE_EVENT, PlaybackEpisodeEvent.stop(
                    _currentEpisode, _stopwatch.getStart(), _stopwatch.getStop(), getPosition(), completed, false));
        } else {

            // Start event hasn't been notified: simply unschedule the playback start
            // and don't track anything
            _startSubscription.dispose();
            _startSubscription = null;
        }

        // Resetting lets the next PLAYING transition start the stopwatch and schedule a new start;
        // without it _scheduleNotifyStart would return early forever.
        _stopwatch.reset();
    }


    /**
     * Returns -1 when there is no status or no remote item decodes to an episode equal to the
     * given one; callers treat any negative value as not found.
     */
    private int findItemIdForEpisode(Episode episode, MediaStatus status) {
        if (status == null) {
            return -1;
        }

        // Find the segment to play
        for (MediaQueueItem item : status.getQueueItems()) {
            if (ObjectUtil.safeEquals(episode, _itemFactory.decode(item))) {
                return item.getItemId();
            }
        }
        return -1;
    }

    /**
     * Builds a log line; the idle reason is added only while the receiver is idle.
     */
    private static String describeClientStatus(RemoteMediaClient client, State playerState) {
        List<String> parts = new ArrayList<>();
        parts.add("client state: " + MediaStatusHelper.getPlayerStateDescription(client.getPlayerState()));
        if (client.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
            parts.add(MediaStatusHelper.getIdleReasonDescription(client.getIdleReason()));
        }
        parts.add(String.format("player state: %s", playerState));
        return StringUtil.implode(parts, ", ");
    }

    /**
     * {@link RemoteMediaClient.Listener} implementation
     */
    private class CastClientListener implements RemoteMediaClient.Listener {

        /**
         * Starts at 0, so the first status only triggers a state update once the receiver reports
         * a non-zero player state.
         */
        int _playerState;
        int _currentQueueItem;

        public CastClientListener() {
            super();

            // Initialize status
            _currentQueueItem = MediaQueueItem.INVALID_ITEM_ID;
        }

        @Override
        public void onSendingRemoteMediaRequest() { }

        @Override
        public void onMetadataUpdated() {

            // Ignore in case we are accessing an invalid state
            if (_castClient == null || _castClient.getMediaStatus() == null) {
                return;
            }

            LOGGER.debug(String.format("[%s] onMetadataUpdated", getName()));
            // Update the current episodes based on the playback of casting audio
            _updateCurrentEpisode();
        }

        @Override
        public void onQueueStatusUpdated() {

            // Ignore in case we are accessing an invalid state
            if (_castClient == null || _castClient.getMediaStatus() == null) {
                return;
            }

            LOGGER.debug(String.format("[%s] onQueueStatusUpdated", getName()));
            // Update the current episodes based on the playback of casting audio
            _updateCurrentEpisode();
        }

        @Override
        public void onPreloadStatusUpdated() { }

        @Override
        public void onStatusUpdated() {

            // Ignore in case we are accessing an invalid state
            if (_castClient == null || _castClient.getMediaInfo() == null) {
                return;
            }

            LOGGER.info(String.format("[%s] onStatusUpdated %s", getName(), describeClientStatus(_castClient, getState())));
            // Update the current state based on the playback of casting audio
            _updateCurrentStateIfNeeded();
            // Update the current episodes based on the playback of casting audio
            _updateCurrentEpisodeIfNeeded();
            // In case we are not able to immediately add pending episodes, let's try to add them
            // when the status update is updated
            _addPendingEpisodesIfNeeded();
        }

        @Override
        public void onAdBreakStatusUpdated() { }

        private void _updateCurrentStateIfNeeded() {
            int playerState = _castClient.getPlayerState();
            // Not update if the state hasn't been changed
            if (playerState == _playerState) {
                return;
            }

            _updateCurrentState();
            _playerState = playerState;
        }

        private void _updateCurrentEpisodeIfNeeded() {
            // Paused counts as playing here, so item changes while paused still update the current
            // episode.
            boolean playing = _castClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || _castClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
            // The invalid item id stands for no current item; it still becomes the remembered item,
            // so the next real item id counts as a change.
            int queueItem = _castClient.getCurrentItem() != null ? _castClient.getCurrentItem().getItemId() : MediaQueueItem.INVALID_ITEM_ID;

            // Not update if it is not playing
            if (playing && _currentQueueItem != queueItem) {

                // Update only if there is a playback otherwise receiver queue would be cleaned
                // by the onMetadataUpdated() event, since the is no current queue item
                if (queueItem > 0) {
                    _updateCurrentEpisode();
                }

                _currentQueueItem = queueItem;
            }
        }

        private void _addPendingEpisodesIfNeeded() {
            // Pending episodes are inserted only once the receiver queue holds items, then cleared
            // so a later status update does not insert them again.
            boolean playing = _castClient.getMediaStatus() != null && _castClient.getMediaStatus().getQueueItemCount() > 0;
            boolean hasPendingEpisodes = _episodesToAdd != null && !_episodesToAdd.isEmpty();

            // Skip if playback isn't yet started (we may receive the event before the receiver queue
            // has been initialized) or if we have no pending episodes
            if (playing && hasPendingEpisodes ) {
                _addEpisodes(_episodesToAdd, _episodesToAddPosition);
                _episodesToAdd = null;
                _episodesToAddPosition = -1;
            }
        }
    }

    private class NotifyStart extends DefaultRunnable {
        @Override
        protected void _run() {
            _notifyStart();
        }
    }


    /**
     * Playback speed cannot be changed on the Cast receiver from this player.
     */
    @Override
    public boolean canAdjustSpeed() {
        return false;
    }
}
