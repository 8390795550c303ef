/*
 * Drives a media player's control panel: it shows the current episode's title, progress, chapter
 * marks, like and unread-chat state, and sends taps and seek-bar drags to the playback manager.
 * Views are bound and every bus subscription opens in onViewCreated, which first reads the
 * playback state and episode and fills the views through _hydrate. Bus events then repaint only
 * the parts they affect, while a 250 ms main-thread ticker refreshes the progress between onResume
 * and onPause. Every async result is observed on the main thread, so the handlers share the fields
 * below without locking.
 */
package com.telmezo.custom.player;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.PlayButton;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.events.PlayerUIProgressChangeEvent;
import com.telmezo.custom.like.CustomLikedEpisodesManager;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.util.ActivityUtil;
import com.telmezo.custom.view.CircularPlayButton;
import com.telmezo.custom.view.IndicatorImageButton;
import com.telmezo.custom.view.MarkedSeekBar;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.collections.likes.events.LikedEpisodeStateChangeEvent;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EpisodeChaptersAvailableEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackSegmentChangeEvent;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.managers.ChatManager;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.models.User;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PlayerControlsPresenter extends Presenter {

    /**
     * The login round-trip hands back one of these two codes, and onEnsureLoginResult uses it to
     * decide whether to like or unlike.
     */
    private static final int REQUEST_LOGIN_FOR_LIKE = ActivityUtil.nextRequestCode();
    private static final int REQUEST_LOGIN_FOR_UNLIKE = ActivityUtil.nextRequestCode();

    @Inject DataManager _dataManager;
    @Inject EpisodeRepository _episodesRepository;
    @Inject PlaybackManager _playbackManager;
    @Inject EpisodeChaptersManager _chaptersManager;
    @Inject ChatManager _chatManager;
    @Inject EventBus _bus;
    @Inject CustomLikedEpisodesManager _likeManager;
    @Inject CustomAppConfig _config;

    @BindView(R.id.player_episode_title) TextView _episodeTitle;
    @BindView(R.id.player_controls_seekbar) MarkedSeekBar _seekbar;
    @BindView(R.id.player_controls_progress_total) TextView _progressTotal;
    @BindView(R.id.player_controls_progress_current) TextView _progressCurrent;
    @BindView(R.id.player_controls_play) CircularPlayButton _playButton;
    @BindView(R.id.player_controls_next) ImageButton _nextButton;
    @BindView(R.id.player_controls_prev) ImageButton _prevButton;
    @BindView(R.id.player_controls_chapters) ImageButton _chaptersButton;
    @BindView(R.id.player_controls_like) PlayerLikeButton _likeButton;
    @BindView(R.id.player_controls_chat) IndicatorImageButton _chatButton;
    @BindView(R.id.player_controls_share) ImageButton _shareButton;
    @BindView(R.id.player_controls_podcast) View _playerPodcastArea;
    @BindView(R.id.player_controls_live) View _playerLiveArea;

    /**
     * Episode whose data the views show; it is null when the playback manager has no current
     * episode, and it is replaced by _switchToEpisode and by the live-episode reload.
     */
    private Episode _episode;
    private Disposable _busSubscription;
    /**
     * Last known player state: read once in onViewCreated, then overwritten by each
     * PLAYBACK_STATE_CHANGE event; _hydratePlaybackState switches on it.
     */
    private PlaybackManager.State _currentPlaybackState;
    /**
     * True only while the user's finger is on the seek bar, so the progress ticker does not move
     * the thumb under it.
     */
    private boolean _seeking;
    /**
     * Periodic progress task; it exists only between onResume and onPause.
     */
    private Disposable _progressSubscription;
    /**
     * Pending reload of a live episode, replaced on each switch to a live episode.
     */
    private Disposable _loadingSubscription;
    /**
     * Pending liked-state query for _episode.
     */
    private Disposable _likeSubcription;

    // *--------------------------------------------------------------------------------------*
    // | Methods

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Injection must come before onViewCreated, which reads the injected managers at once.
        Application.injector().inject(this);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);
        // Binding must come before _updateTheme and _hydrate, which touch the bound views.
        ButterKnife.bind(this, view);

        _updateTheme();
        _seeking = false;
        // Reading the state here matters because the _hydrate call below switches on this field,
        // and a switch on a null enum throws.
        _currentPlaybackState = _playbackManager.getState();

        _switchToEpisode(_playbackManager.getCurrentEpisode());
        // The listener is attached after the first hydration, so the setProgress made during it
        // does not reach the listener. The eight subscriptions that follow are gathered into one
        // composite so that onDestroyView can end them with a single dispose.
        _seekbar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        // Subscribe to bus queues
        _busSubscription = new CompositeDisposable(

            _bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleUserApplicationDataUpdated()),

            _bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleEpisodeChanged()),

            _bus.queue(EventQueues.PLAYBACK_SEGMENT_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandlePlaybackSegmentChange()),

            _bus.queue(EventQueues.PLAYBACK_STATE_CHANGE)
                    .observeOn(RxSchedulers.mainThread())
                    .subscribe(new HandlePlaybackStateChange()),

            _bus.queue(EventQueues.EPISODE_CHAPTERS_AVAILABLE)
                    .observeOn(RxSchedulers.mainThread())
                    .subscribe(new HandleChaptersAvailable()),

            _chatManager.observeRealtimeUnreadMessages()
                    .observeOn(RxSchedulers.mainThread())
                    .subscribe(new HandleUnreadChange()),

            _bus.queue(EventQueues.LIKED_EPISODE_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleLikeStateChange()),

                _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleAuthStateChange())
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        _hydrateProgress();
        // The ticker was stopped during the pause, so progress and chapters are refreshed once
        // here. Then a task is scheduled that repeats every 250 ms on the main thread.
        _hydrateChapters();

        // Update the player progress at fixed internals
        _progressSubscription = RxSchedulers.mainThread().schedulePeriodicallyDirect(new HandlePlaybackProgressUpdate(), 250, 250, TimeUnit.MILLISECONDS);

        // Switch the chat to the current episode
        if(_episode != null) {
            // HandleEpisodeChanged only switches the chat while resumed, so this covers episode
            // changes that happened while paused.
            _chatManager.switchTo(_episode);
        }
    }

    @Override
    public void onPause() {
        // Only the ticker stops here; the bus subscriptions stay alive until onDestroyView, so
        // handlers still repaint views while paused.
        if(_progressSubscription != null) {
            _progressSubscription.dispose();
            _progressSubscription = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView(BaseActivity activity) {

        // Unsubscribe from bus
        if( _busSubscription != null) {
            // Disposes all eight subscriptions created in onViewCreated at once.
            _busSubscription.dispose();
            _busSubscription = null;
        }

        if(_loadingSubscription != null) {
            _loadingSubscription.dispose();
            _loadingSubscription = null;
        }

        if (_likeSubcription != null) {
            _likeSubcription.dispose();
            _likeSubcription = null;
        }

        super.onDestroyView(activity);
    }

    private void _updateTheme() {
        UserApplication application = _dataManager.getApplication();
        // The explicit cast forces the ImageButton overload of applyColor, in addition to
        // whichever overload the uncast call above resolves to.
        ViewUtil.applyColor(getActivity(), application, _playButton);
        ViewUtil.applyColor(getActivity(), application, ( ImageButton)_playButton);
        ViewUtil.applyColor(getActivity(), application, _prevButton);
        ViewUtil.applyColor(getActivity(), application, _nextButton);
        ViewUtil.applyColor(getActivity(), application, _seekbar);
    }

    /**
     * Full repaint for the current _episode. _hydrateEpisode runs first because it sets the
     * ad/live mode that the later progress and chapter steps also read from the playback manager.
     */
    private void _hydrate() {
        // Episode
        _hydrateEpisode();

        // Chapters
        _hydrateChapters();

        // Unread
        _hydrateUnread();

        // Like
        _fetchLike();

        // Playback state
        _hydratePlaybackState();

        // Player Progress
        _hydrateProgress();
    }

    private void _fetchLike()
    {
        // A pending answer for an earlier hydration (maybe another episode) is dropped first.
        if (_likeSubcription != null) {
            _likeSubcription.dispose();
            _likeSubcription = null;
        }

        // With no episode the heart keeps its last drawn state.
        if (_episode == null) {
            return;
        }

        _likeSubcription = _likeManager.isEpisodeLiked(_episode)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new DefaultConsumer<Boolean>()
        {
            @Override
            protected void _accept(Boolean isLiked)
            {
                _hydrateLike(isLiked);
            }
        });
    }

    /**
     * Liked draws a full heart tinted with the application's primary colour; not liked draws an
     * empty heart tinted with the secondary text colour, both multiplied over the icon.
     */
    private void _hydrateLike(boolean isLiked)
    {

        _likeButton.setHeartFull(isLiked);
        int tint = (isLiked ? _dataManager.getApplication().getPrimaryColor() : getResources().getColor(R.color.text_secondary_on_light));
        _likeButton.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }

    private void _hydrateEpisode() {
        // Episode
        _episodeTitle.setText(_episode != null ? _episode.getTitle() : null);

        // Views mode
        if (_playbackManager.isPlayingAd()) {
            _playerPodcastArea.setVisibility(View.VISIBLE);
            _playerLiveArea.setVisibility(View.GONE);
            _seekbar.setEnabled(false);
        }
        else if (_episode != null && _episode.isLive()) {
            // INVISIBLE rather than GONE keeps the podcast area's space in the layout while the
            // live area is shown.
            _playerPodcastArea.setVisibility(View.INVISIBLE);
            _playerLiveArea.setVisibility(View.VISIBLE);
            _seekbar.setEnabled(false);
        }
        else {
            _playerPodcastArea.setVisibility(View.VISIBLE);
            _playerLiveArea.setVisibility(View.GONE);
            _seekbar.setEnabled(true);
        }

        // Prev/next buttons
        ViewUtil.setEnabled(_prevButton, _playbackManager.canMovePrev());
        ViewUtil.setEnabled(_nextButton, _playbackManager.canMoveNext());
    }

    private void _hydrateChapters() {
        List<EpisodeChapter> chapters;

        // During an ad, or with no episode, the list is empty, so the bar gets no marks and the
        // chapters button is disabled.
        if(_playbackManager.isPlayingAd() || _episode == null) {
            chapters = new ArrayList<>();
        }
        else {
            chapters = _chaptersManager.getEpisodeChapters(_episode);
        }

        int[] marks = new int[chapters.size()];

        for(int i = 0; i < chapters.size(); i++) {
            // Each start time is truncated to int so it sits on the same scale as the seek bar's
            // progress; a chapter starting at 90000 gives a mark at 90000.
            marks[i] = (int)chapters.get(i).getStartsAt();
        }

        _seekbar.setMarks(marks);
        ViewUtil.setEnabled(_chaptersButton, marks.length > 0);
    }

    private void _hydrateProgress() {
        // During an ad, position and duration come from the current segment rather than the whole
        // episode, so the bar spans only the ad.
        long currentPosition = _playbackManager.isPlayingAd() ? _playbackManager.getCurrentSegmentPosition() : _playbackManager.getPosition();
        long currentDuration = _playbackManager.isPlayingAd() ? _playbackManager.getCurrentSegmentDuration() : _playbackManager.getDuration();

        _progressCurrent.setText(FormatUtil.formatMinutesMillis(currentPosition));

        // A duration of 0 or less (for example, one not yet known) hides the total label and
        // collapses the bar to 0/0. Otherwise both values are cast to int for the bar, which holds
        // at most Integer.MAX_VALUE.
        if(currentDuration > 0) {
            _progressTotal.setText(FormatUtil.formatMinutesMillis(currentDuration));
            _progressTotal.setVisibility(View.VISIBLE);
            _seekbar.setMax((int)currentDuration);
            _seekbar.setProgress((int)currentPosition);
        } else {
            _progressTotal.setText(FormatUtil.formatMinutesMillis(0));
            _progressTotal.setVisibility(View.GONE);
            _seekbar.setMax(0);
            _seekbar.setProgress(0);
        }

        // Broadcast progress change
        _bus.publish(AppEventQueues.PLAYER_UI_PROGRESS_CHANGE, PlayerUIProgressChangeEvent.create(_playbackManager.getCurrentEpisode(), currentPosition, currentDuration));
    }

    private void _hydratePlaybackState() {
        // LOADING and BUFFERING both show the buffering spinner, and any state other than those
        // and PLAYING shows the paused icon.
        switch (_currentPlaybackState) {
            case LOADING:
            case BUFFERING:
                _playButton.setState(PlayButton.State.BUFFERING, true);
                break;
            case PLAYING:
                _playButton.setState(PlayButton.State.PLAYING, true);
                break;
            default:
                _playButton.setState(PlayButton.State.PAUSED, true);
                break;
        }
    }

    private void _hydrateUnread() {
        if(_episode != null) {
            // The indicator shows whether the unread count for this episode is above zero.
            _chatButton.setIndicator(_chatManager.getUnreadCount(_episode) > 0);
        } else {
            _chatButton.setIndicator(false);
        }
    }

    @OnClick(R.id.player_controls_play)
    void onPlayClick() {
        _playbackManager.toggle();
    }

    @OnClick(R.id.player_controls_prev)
    void onPreviusEpisodeClick() {
        _playbackManager.movePrev();
    }

    @OnClick(R.id.player_controls_next)
    void onNextEpisodeClick() {
        _playbackManager.moveNext();
    }

    @OnClick(R.id.player_controls_chapters)
    void onChaptersClick() {
        if(_episode != null) {
            NavigationHelper.openChapters(getActivity(), _episode);
        }
    }

    @OnClick(R.id.player_controls_share)
    void onShareClick() {
        if(_episode != null) {
            NavigationHelper.shareEpisode(getActivity(), _config, _episode);
        }
    }

    @OnClick(R.id.player_controls_like)
    void onLikeEpisodeClick()
    {
        // The current heart picks the action. The button itself is not changed here; it repaints
        // later when HandleLikeStateChange receives the event.
        int requestCode = _likeButton.isHeartFull() ? REQUEST_LOGIN_FOR_UNLIKE : REQUEST_LOGIN_FOR_LIKE;
        ensureLogin(requestCode, null);
    }

    @OnClick(R.id.player_controls_chat)
    void onChatClick() {
        if(_episode != null) {
            NavigationHelper.openChat(getActivity(), _episode);
        }
    }

    @Override
    public void onEnsureLoginResult(int requestCode, Bundle data, boolean isLogged, User user) {
        // Only a logged-in result with an episode and one of this class's two codes is handled
        // here; every other case goes to the base class.
        if(isLogged && _episode != null) {
            if(requestCode == REQUEST_LOGIN_FOR_LIKE) {
                _likeManager.likeEpisode(_episode);
                return;
            }
            else if(requestCode == REQUEST_LOGIN_FOR_UNLIKE) {
                _likeManager.unlikeEpisode(_episode);
                return;
            }
        }

        super.onEnsureLoginResult(requestCode, data, isLogged, user);
    }

    private void _switchToEpisode(Episode episode) {
        // The field is set before _hydrate, since each hydrate step reads _episode; a null episode
        // clears the title and the chat indicator.
        _episode = episode;
        _hydrate();

        // Reload the episode if it's live, to get latest status
        if(episode != null && episode.isLive()) {
            // A reload still pending from an earlier live episode is dropped, so its answer cannot
            // overwrite the episode that follows.
            if(_loadingSubscription != null) {
                _loadingSubscription.dispose();
            }

            _loadingSubscription = _episodesRepository.getEpisode(episode.getEpisodeId())
                    .subscribeOn(RxSchedulers.io())
                    .observeOn(RxSchedulers.mainThread())
                    .subscribeWith(new HandleEpisodeUpdated());
        }
    }

    // |--------------------------------------------------------------------------------------*
    // | Bus queue handlers

    private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {
        @Override
        protected void _accept(UserApplicationDataUpdatedEvent e) {
            _updateTheme();
        }
    }

    private class HandleEpisodeChanged extends DefaultConsumer<PlaybackEpisodeChangeEvent> {
        @Override
        protected void _accept(PlaybackEpisodeChangeEvent e) {
            // Show the new episode data
            _switchToEpisode(e.getEpisode());

            // If this presenter is currently resumed, we directly switch the chat
            if(isResumed()) {
                // While paused, onResume does this switch instead.
                _chatManager.switchTo(_episode);
            }
        }
    }

    private class HandlePlaybackSegmentChange extends DefaultConsumer<PlaybackSegmentChangeEvent> {
        @Override
        protected void _accept(PlaybackSegmentChangeEvent e) {
            // A segment change can move between an ad and content, which changes the progress
            // source, the mode and the chapter marks, so everything is repainted.
            _hydrate();
        }
    }

    private class HandlePlaybackStateChange extends DefaultConsumer<PlaybackStateChangeEvent> {
        @Override
        protected void _accept(PlaybackStateChangeEvent e) {
            // Stored before repainting, because _hydratePlaybackState reads the field rather than
            // the event.
            _currentPlaybackState = e.getState();
            _hydratePlaybackState();

            // Update the ui to handle "ad mode"
            _hydrateEpisode();
        }
    }

    private class HandleChaptersAvailable extends DefaultConsumer<EpisodeChaptersAvailableEvent> {
        @Override
        protected void _accept(EpisodeChaptersAvailableEvent e) {
            _hydrateChapters();
        }
    }

    private class HandleUnreadChange extends DefaultConsumer<ChatManager.ChatUnreadChange> {
        @Override
        protected void _accept(ChatManager.ChatUnreadChange change) {
            // Ignore when the current episode is not interested
            if(!ObjectUtil.safeEquals(_episode, change.getEpisode())) {
                return;
            }

            _hydrateUnread();
        }
    }

    private class HandleLikeStateChange extends DefaultConsumer<LikedEpisodeStateChangeEvent>
    {
        @Override
        protected void _accept(LikedEpisodeStateChangeEvent e)
        {
            // The event may carry several episodes; it is only applied when the list contains the
            // one shown.
            if (!e.getEpisodes().contains(_episode)) {
                return;
            }
            // ADDED shows a full heart, and any other state shows an empty one.
            _hydrateLike(e.getState() == LikedEpisodeStateChangeEvent.State.ADDED);
        }
    }
    // |--------------------------------------------------------------------------------------*
    // | Progress async handler

    private class HandlePlaybackProgressUpdate extends DefaultRunnable {
        @Override
        protected void _run() {
            // Avoid to update the progress while the user is seeking
            if(!isResumed() || _seeking) {
                return;
            }

            _hydrateProgress();
        }
    }

    // |--------------------------------------------------------------------------------------*
    // | SeekBar events handler

    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Episode being seeked, captured when the touch starts and cleared when it stops; it is
         * null outside a drag.
         */
        private Episode seekingEpisode;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label follows every progress change, including setProgress calls from
            // _hydrateProgress; outside a drag, the method stops after this.
            _progressCurrent.setText(FormatUtil.formatMinutesMillis(progress));

            if(seekingEpisode == null) {
                return;
            }

            Episode currentEpisode = _playbackManager.getCurrentEpisode();
            // If playback moved to another episode during the drag, later events use the new one;
            // this is a reference comparison.
            if(seekingEpisode != currentEpisode) {
                seekingEpisode = currentEpisode;
            }

            // Broadcast progress change
            _bus.publish(AppEventQueues.PLAYER_UI_PROGRESS_CHANGE, PlayerUIProgressChangeEvent.create(seekingEpisode, seekBar.getProgress(), _playbackManager.getDuration()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Setting the flag first pauses the ticker before any progress is published for the
            // drag.
            _seeking = true;
            seekingEpisode = _playbackManager.getCurrentEpisode();

            if(seekingEpisode != null) {
                // Broadcast progress change
                _bus.publish(AppEventQueues.PLAYER_UI_PROGRESS_CHANGE, PlayerUIProgressChangeEvent.create(seekingEpisode, seekBar.getProgress(), _playbackManager.getDuration()));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Broadcast progress change done
            if(seekingEpisode != null) {
                _bus.publish(AppEventQueues.PLAYER_UI_PROGRESS_CHANGE, PlayerUIProgressChangeEvent.create(seekingEpisode, seekBar.getProgress(), _playbackManager.getDuration()));
            }

            // The flag is cleared before seeking so that the ticker resumes. Releasing the thumb
            // always seeks to it and starts playback, even if playback was paused before.
            _seeking = false;
            seekingEpisode = null;
            _playbackManager.seek(seekBar.getProgress());
            _playbackManager.play();
        }
    }

    /**
     * Receives the fresh copy of a live episode loaded in _switchToEpisode. It repaints through
     * _hydrate rather than _switchToEpisode, so the update does not start another reload.
     */
    private class HandleEpisodeUpdated extends DefaultObserver<Episode> {

        @Override
        protected void _onNext(Episode episode) {
            _episode = episode;

            // Re-hydrate ui
            _hydrate();
        }
    }

    private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent>
    {
        @Override
        protected void _accept(AuthStateChangeEvent e)
        {
            // Only logout is handled: the heart is emptied, and a later login only changes it
            // through a like event or an episode change.
            if (e.getState() == AuthStateChangeEvent.State.LOGOUT) {
                _hydrateLike(false); // clears like button when app logged out
            }
        }
    }
}
