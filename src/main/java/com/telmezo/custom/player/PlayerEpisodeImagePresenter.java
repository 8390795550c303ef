/*
 * Presenter for the episode artwork page of the player: it shows the episode image, and, only
 * while this episode is the playback manager's current episode, it also shows the info button, the
 * chapter at the current position and the banner of the playing audio ad. onCreate injects
 * dependencies and prepares the link icon; onViewCreated binds views and loads the artwork;
 * onStart and updateUI refresh all parts from the playback manager. While the episode is current,
 * two bus subscriptions feed chapter-available and progress events into _updateChapter, which
 * redraws only when the chapter changes. onDestroyView disposes those subscriptions and closes any
 * info dialog.
 */
package com.telmezo.custom.player;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.ads.AudioAdBannerOnClick;
import com.telmezo.custom.ads.AudioAdBannerOnImpression;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.dialog.BaseDialog;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.events.PlayerUIProgressChangeEvent;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.player.chapters.ChapterLinkOnClickListener;
import com.telmezo.custom.player.info.PlayerEpisodeInfoDialog;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EpisodeChaptersAvailableEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PlayerEpisodeImagePresenter extends Presenter {
    private static int CHAPTER_ANIMATION_DURATION = 300;

    @BindView(R.id.player_episode_image)
    ImageView _image;

    @BindView(R.id.player_episode_ad)
    View _adView;

    @BindView(R.id.player_episode_ad_image)
    ImageView _adImageView;

    @BindView(R.id.player_episode_info)
    View _infoButton;

    @BindView(R.id.player_episode_chapter)
    TextView _chapterText;

    @BindView(R.id.player_episode_chapter_image)
    ImageView _chapterImage;

    @BindView(R.id.player_episode_chapter_image_animated)
    ImageView _chapterImageAnimated;

    /**
     * Episode this page is for; every visibility decision compares it with the playback manager's
     * current episode.
     */
    private final Episode _episode;

    @Inject
    ImageLoader _imageLoader;

    @Inject
    EventBus _bus;

    @Inject
    DataManager _dataManager;

    @Inject
    PlaybackManager _playbackManager;

    @Inject
    EpisodeChaptersManager _chaptersManager;

    private Disposable _subscription;
    /**
     * Chapter last resolved by _updateChapter; _hydrateChapter shows it only while the episode is
     * current.
     */
    private EpisodeChapter _chapter;
    private Drawable _drawableLink;
    /**
     * Image URL last handed to the loader, so repeated refreshes for the same chapter image do not
     * reload it.
     */
    private String _lastChapterImageUrl;
    private BaseDialog _visibleDialog;

    private boolean _seeking;

    public PlayerEpisodeImagePresenter(Episode episode) {
        _episode = episode;
    }

    @Override
    public void onCreate(BaseActivity activity, Bundle state) {
        super.onCreate(activity, state);
        Application.injector().inject(this);

        // setCompoundDrawables draws a drawable using its own bounds, so the icon is tinted once
        // here and given its intrinsic size; without setBounds it would show at zero size.
        _drawableLink = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_open_in_new_white_18dp, null);
        DrawableCompat.setTint(_drawableLink, ResourcesCompat.getColor(getResources(), R.color.text_primary_on_dark, null));
        _drawableLink.setBounds(0, 0, _drawableLink.getIntrinsicWidth(), _drawableLink.getIntrinsicHeight());
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle state) {
        super.onViewCreated(activity, view, state);
        // Views must be bound before _updateTheme and the image load, since both write to _image.
        ButterKnife.bind(this, view);

        _updateTheme();

        _imageLoader.loadFullwidth(getActivity(), _episode.getImageOriginalUrl(), _image);
    }

    private void _updateTheme() {
        UserApplication app = _dataManager.getApplication();

        ViewUtil.applyColor(getActivity(), app, _image);
    }

    @Override
    public void onStart() {
        super.onStart();

        updateUI();

        // updateUI redraws using the chapter already stored, then this looks up the chapter at the
        // current position and redraws again only if it differs.
        _updateChapter(_playbackManager.getPosition());
    }

    @Override
    public void updateUI() {
        _hydrateEpisode();

        if (!_seeking) {
            _hydrateChapter();
        }

        _hydrateAd();

        // Runs on every refresh so the bus subscriptions follow the current-episode state: started
        // when this episode becomes current, stopped when it no longer is.
        _checkBusEvents();
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        // Events arriving after the view is gone would touch unbound views; nulling lets
        // _checkBusEvents subscribe again for a new view.
        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }

        // The dialog was shown from this page, so it is closed here so it doesn't outlive the
        // page's view.
        if (_visibleDialog != null) {
            if (_visibleDialog.isShowing()) {
                _visibleDialog.dismiss();
            }
            _visibleDialog = null;
        }

        super.onDestroyView(activity);
    }

    private void _hydrateEpisode() {
        boolean isCurrentEpisode = ObjectUtil.safeEquals(_playbackManager.getCurrentEpisode(), _episode);

        // INVISIBLE rather than GONE keeps the button's space in the layout when the episode is
        // not current.
        _infoButton.setVisibility(isCurrentEpisode ? View.VISIBLE : View.INVISIBLE);
    }

    private void _hydrateChapter() {
        // For a non-current episode the chapter is treated as null, which hides the text and
        // passes a null image URL to the loader.
        EpisodeChapter currentChapter= ObjectUtil.safeEquals(_playbackManager.getCurrentEpisode(), _episode) ? _chapter : null;

        if (currentChapter != null) {
            _chapterText.setText(currentChapter.getTitle());

            Drawable drawable = null;
            if (currentChapter.getExternalUrl() != null) {
                drawable = _drawableLink;
            }

            // A chapter with an external URL gets the link icon at the end of its title; otherwise
            // any earlier icon is removed.
            _chapterText.setCompoundDrawables(null, null, drawable, null);
        }

        _chapterText.setOnClickListener(new ChapterLinkOnClickListener(getActivity(), _dataManager, currentChapter));
        _chapterText.setVisibility(currentChapter != null ? View.VISIBLE : View.GONE);

        String chapterImageUrl = currentChapter != null ? currentChapter.getImageOriginalUrl() : null;
        // Example: moving from a chapter with image X to another chapter with image X skips the
        // reload; moving to no chapter changes X to null and calls the loader with null.
        if (!ObjectUtil.safeEquals(_lastChapterImageUrl, chapterImageUrl)) {
            _imageLoader.loadFullWidthAnimated(getActivity(), chapterImageUrl, _chapterImage, _chapterImageAnimated);
            _lastChapterImageUrl = chapterImageUrl;
        }
    }

    private void _hydrateAd() {
        // The ad is only considered for the current episode, and only its MEDIUM_RECT banner is
        // used.
        final AudioAd ad = ObjectUtil.safeEquals(_playbackManager.getCurrentEpisode(), _episode) ? _playbackManager.getCurrentPlayingAd() : null;
        final AudioAdBanner banner = ad != null ? ad.getBanner(AudioAdBanner.Size.MEDIUM_RECT) : null;

        if (ad != null) {
            _adView.setVisibility(View.VISIBLE);

            // Even when the ad is shown, its banner is loaded only when the presenter is started
            // and a banner of that size exists; otherwise the ad area stays visible while its
            // image is cleared, hidden and made unclickable. The impression callback goes to the
            // image loader with the load.
            if (isStarted() && banner != null) {
                _adImageView.setVisibility(View.VISIBLE);
                _imageLoader.loadFullwidth(getActivity(), banner.getContent(), _adImageView, new AudioAdBannerOnImpression(_bus, ad, banner));
                _adImageView.setOnClickListener(new AudioAdBannerOnClick(getActivity(), _bus, ad, banner));
            } else {
                _imageLoader.clear(_adImageView);
                _adImageView.setVisibility(View.INVISIBLE);
                _adImageView.setOnClickListener(null);
            }
        } else {
            _adView.setVisibility(View.GONE);
        }
    }

    private void _updateChapter(long positionMs) {
        // Example: a progress event at 65000 ms that resolves to the same chapter as before
        // returns here without touching views.
        EpisodeChapter newChapter = _chaptersManager.getEpisodeChapterAtTime(_episode, positionMs);
        if (ObjectUtil.safeEquals(_chapter, newChapter)) {
            return;
        }

        _chapter = newChapter;

        _hydrateChapter();
    }

    private void _checkBusEvents() {
        boolean isCurrentEpisode = ObjectUtil.safeEquals(_playbackManager.getCurrentEpisode(), _episode);

        // Progress events are sampled to at most one every 250 ms, so chapter lookups run about
        // four times per second, and both streams are observed on the main thread because the
        // handlers change views.
        if (isCurrentEpisode && _subscription == null) {
            _subscription = new CompositeDisposable(
                    _bus.queue(EventQueues.EPISODE_CHAPTERS_AVAILABLE)
                            .observeOn(RxSchedulers.mainThread())
                            .subscribe(new HandleChaptersAvailable()),

                    _bus.queue(AppEventQueues.PLAYER_UI_PROGRESS_CHANGE)
                            .sample(250, TimeUnit.MILLISECONDS)
                            .observeOn(RxSchedulers.mainThread())
                            .subscribe(new HandleUIProgressChangeEvent())
            );

        } else if (!isCurrentEpisode && _subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }
    }

    @OnClick(R.id.player_episode_info)
    void onInfoClick() {
        // Kept in a field so onDestroyView can dismiss it.
        _visibleDialog = new PlayerEpisodeInfoDialog(getActivity(), _episode);
        _visibleDialog.show();
    }

    private class HandleUIProgressChangeEvent extends DefaultConsumer<PlayerUIProgressChangeEvent> {

        @Override
        protected void _accept(PlayerUIProgressChangeEvent event) {
            // The progress queue carries events for any episode; those for other episodes are
            // ignored.
            if (!ObjectUtil.safeEquals(_episode, event.getEpisode())) {
                return;
            }

            _updateChapter(event.getPosition());
        }
    }

    private class HandleChaptersAvailable extends DefaultConsumer<EpisodeChaptersAvailableEvent> {

        @Override
        protected void _accept(EpisodeChaptersAvailableEvent event) {
            if (!ObjectUtil.safeEquals(_episode, event.getEpisode())) {
                return;
            }

            // The chapters-available event has no position, so the current position is read from
            // the playback manager to choose the chapter.
            _updateChapter(_playbackManager.getPosition());
        }
    }

}
