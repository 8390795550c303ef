/*
 * Drives the mini-player views from PlaybackManager state and bus events. onCreate injects
 * dependencies, and onViewCreated binds the views and widens the play button's touch area after
 * every layout. onStart then paints the theme, content, ad mode, button state and progress once,
 * and subscribes on the main thread to episode, segment, state and app-data queues plus a 250 ms
 * progress poll. onStop disposes all five at once. The content area and the ad banner are shown
 * one at a time, depending on whether PlaybackManager reports a current ad.
 */
package com.telmezo.custom.miniplayer;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.PlayButton;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.CircularPlayButton;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackSegmentChangeEvent;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Mini-player UI.
 */
public class MiniPlayerPresenter extends Presenter {

	/**
	 * Injected through Application.injector() in onCreate, so these are null until onCreate has
	 * run.
	 */
	@Inject
	EventBus _bus;

	@Inject
	PlaybackManager _playbackManager;

	@Inject
	DataManager _dataManager;

	@Inject
	ImageLoader _imageLoader;

	/**
	 * View fields are not private because MiniPlayerPresenter_ViewBinding assigns them directly.
	 * They are filled by ButterKnife.bind in onViewCreated and nulled by unbind.
	 */
	@BindView(R.id.mini_player_progress_bar)	ProgressBar 		_progressBar;
	@BindView(R.id.mini_player_container) 		View 				_playerContainer;
	@BindView(R.id.mini_player_content) 		View 				_playerContent;
	@BindView(R.id.mini_player_background) 		View 				_playerBackground;
	@BindView(R.id.mini_player_art_image) 		ImageView 			_image;
	@BindView(R.id.mini_player_title) 			TextView 			_title;
	@BindView(R.id.mini_player_play_pause_button)
	CircularPlayButton 	_playButton;
	@BindView(R.id.mini_player_prev) 			ImageButton 		_prevButton;
	@BindView(R.id.mini_player_next) 			ImageButton 		_nextButton;
	@BindView(R.id.mini_player_ad)				View 				_adView;
	@BindView(R.id.mini_player_ad_text)			TextView 			_adText;

	/**
	 * Holds the four bus subscriptions and the progress timer created in onStart. It is null while
	 * stopped, so a repeated onStop does nothing.
	 */
	private CompositeDisposable _subscription;
	/**
	 * Last state given to _updatePlaybackState; it is written there only.
	 */
	private PlaybackManager.State _currentPlaybackState;
	/**
	 * URL last sent to the image loader. _hydrateContent compares against it so that unforced
	 * refreshes reload artwork only when the URL changes.
	 */
	private String _currentImageUrl;

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		Application.injector().inject(this);
		_currentImageUrl = null;
	}

	@Override
	public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
		super.onViewCreated(activity, view, savedInstanceState);

		// Binding must precede the next steps, which dereference _playerContainer.
		ButterKnife.bind(this, view);

		// Set default background
		_playerContainer.setBackgroundResource(R.color.mini_player_default_background);

		// Extend play button hit area, each time the layout has placed the button
		_playerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				_extendsPlayButtonHitArea();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		_updateTheme();
		_hydrateContent(true);
		_hydrateAd();

		// State and position are read directly because events sent before the subscriptions below
		// exist are not seen.
		_updatePlaybackState(_playbackManager.getState());
		_updateProgress(_playbackManager.getPosition(), _playbackManager.getDuration());

		// Every handler touches views, so each queue is observed on the main thread.
		_subscription = new CompositeDisposable(
			_bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE)
				.observeOn(RxSchedulers.mainThread())
				.subscribe(new HandleEpisodeChange()),

			_bus.queue(EventQueues.PLAYBACK_SEGMENT_CHANGE)
				.observeOn(RxSchedulers.mainThread())
				.subscribe(new HandlePlaybackSegmentChange()),

			_bus.queue(EventQueues.PLAYBACK_STATE_CHANGE)
				.observeOn(RxSchedulers.mainThread())
				.subscribe(new HandlePlaybackStateChange()),

			_bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
				.observeOn(RxSchedulers.mainThread())
				.subscribe(new HandleUserApplicationDataUpdated()),

			RxSchedulers.mainThread().schedulePeriodicallyDirect(new HandlePlaybackProgressUpdate(), 250, 250, TimeUnit.MILLISECONDS)
		);
	}

	@Override
	public void onStop() {
		if(_subscription != null) {
			_subscription.dispose();
			_subscription = null;
		}

		super.onStop();
	}

	@OnClick(R.id.mini_player_background)
	void onOpenPlayerClick(View view) {
		NavigationHelper.openPlayer(getActivity());
	}

	@OnClick(R.id.mini_player_play_pause_button)
	void onPlayButtonClick(CircularPlayButton playButton) {
		_playbackManager.toggle();
	}

	@OnClick(R.id.mini_player_prev)
	void onPrevButtonClick(ImageButton prevButton) {
		_playbackManager.movePrev();
	}

	@OnClick(R.id.mini_player_next)
	void onNextButtonClick(ImageButton nextButton) {
		_playbackManager.moveNext();
	}

	/**
	 * Update playback state button.
	 */
	protected void _updatePlaybackState(PlaybackManager.State state) {
		_currentPlaybackState = state;

		switch(_currentPlaybackState) {
			case PLAYING:
				_playButton.setState(PlayButton.State.PLAYING, true);
				break;

			case LOADING:
			case BUFFERING:
				_playButton.setState(PlayButton.State.BUFFERING, true);
				break;

			default:
				_playButton.setState(PlayButton.State.PAUSED, true);
				break;
		}
	}

	/**
	 * Exactly one of the ad banner and the player content is visible after this call.
	 */
	protected void _hydrateAd() {
		if(_playbackManager.getCurrentPlayingAd() != null) {
			_adView.setVisibility(View.VISIBLE);
			_playerContent.setVisibility(View.GONE);
		} else {
			_playerContent.setVisibility(View.VISIBLE);
			_adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Colors the background, progress bar and play button, and highlights the ad text, all from
	 * the current UserApplication. It is re-run when app data changes.
	 */
	protected void _updateTheme() {
		UserApplication application = _dataManager.getApplication();

		ViewUtil.applyColor(getActivity(), application, _playerBackground);
		ViewUtil.applyColor(getActivity(), application, _progressBar);
		ViewUtil.applyColor(getActivity(), application, _playButton);
		ViewUtil.applyHighlightColor(getActivity(), application, _adText);
	}

	/**
	 * Hydrate player information (title, image, prev/next buttons).
	 */
	protected void _hydrateContent(boolean forceImageUpdate) {
		// Get current content info from playback manager
		_title.setText(_playbackManager.getCurrentContentTitle());

		String imageUrl = _playbackManager.getCurrentContentImageUrl();

		if(!ObjectUtil.safeEquals(_currentImageUrl, imageUrl) || forceImageUpdate) {
			_currentImageUrl = imageUrl;
			_imageLoader.loadThumbnail(getActivity(), imageUrl, _image, R.drawable.player_mini_placeholder_48dp);
		}

		// Update buttons
		boolean seekEnabled = getResources().getBoolean(R.bool.mini_player_seek_enabled);

		_prevButton.setVisibility(seekEnabled ? View.VISIBLE : View.GONE);
		_nextButton.setVisibility(seekEnabled ? View.VISIBLE : View.GONE);

		ViewUtil.setEnabled(_prevButton, _playbackManager.canMovePrev());
		ViewUtil.setEnabled(_nextButton, _playbackManager.canMoveNext());
	}

	/**
	 * A new episode forces an image reload and updates progress at once instead of waiting up to
	 * 250 ms for the next poll.
	 */
	private class HandleEpisodeChange extends DefaultConsumer<PlaybackEpisodeChangeEvent> {
		@Override
		protected void _accept(PlaybackEpisodeChangeEvent event) {
			_hydrateContent(true);
			_hydrateAd();
			_updateProgress(_playbackManager.getPosition(), _playbackManager.getDuration());
		}
	}

	/**
	 * A segment change can start or end an ad and may change the artwork, but the image reloads
	 * only if its URL changed.
	 */
	private class HandlePlaybackSegmentChange extends DefaultConsumer<PlaybackSegmentChangeEvent> {
		@Override
		protected void _accept(PlaybackSegmentChangeEvent event) {
			_hydrateAd();
			_hydrateContent(false);
		}
	}

	private class HandlePlaybackStateChange extends DefaultConsumer<PlaybackStateChangeEvent> {
		@Override
		protected void _accept(PlaybackStateChangeEvent event) {
			// Switching between play and pause can switch ad mode, so ad visibility is refreshed
			// along with the button.
			_updatePlaybackState(event.getState());
			// An ad is current only while playing, so play/pause can switch ad mode
			_hydrateAd();
		}
	}

	/**
	 * Re-applies colors when the user application data changes.
	 */
	private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {
		@Override
		protected void _accept(UserApplicationDataUpdatedEvent event) {
			_updateTheme();
		}
	}

	/**
	 * Runs on the main thread from the periodic schedule set up in onStart.
	 */
	private class HandlePlaybackProgressUpdate extends DefaultRunnable {
		@Override
		protected void _run() {
			_updateProgress(_playbackManager.getPosition(), _playbackManager.getDuration());
		}
	}

	/**
	 * Update progress bar in response to playback position update.
	 */
	private void _updateProgress(long position, long duration) {
		if(duration > 0) {
			_progressBar.setMax((int)duration);
			_progressBar.setProgress((int)position);
		} else {
			_progressBar.setMax(0);
			_progressBar.setProgress(0);
		}
	}

	/**
	 * Extends play button hit rect by 10dp on each side.
	 */
	private void _extendsPlayButtonHitArea() {
		// The button's bounds in the container's coordinates (the delegate's host)
		Rect rect = new Rect();
		_playButton.getDrawingRect(rect);
		((ViewGroup) _playerContainer).offsetDescendantRectToMyCoords(_playButton, rect);

		int paddingPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		rect.top -= paddingPixels;
		rect.left -= paddingPixels;
		rect.bottom += paddingPixels;
		rect.right += paddingPixels;

		// A view holds a single touch delegate, so each layout replaces the previous one instead
		// of stacking them.
		_playerContainer.setTouchDelegate(new TouchDelegate(rect, _playButton));
	}
}
