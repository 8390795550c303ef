/*
 * The adapter is created in onCreate and lives until onDestroy. The list, toolbar colour, bus
 * subscriptions and the 250 ms highlight tick live only between onViewCreated and onDestroyView.
 * _fill reloads every chapter from EpisodeChaptersManager and re-highlights; it runs when the view
 * is created and whenever chapters for this same episode become available.
 */
package com.telmezo.custom.player.chapters;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.adapter.RxAdapter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EpisodeChaptersAvailableEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * The chapters of one episode (null when the extra did not decode). While it is the playing
 * episode the playing chapter is highlighted, refreshed by its own tick, because the player's
 * progress events stop while this screen is in front. A row tap seeks and closes the screen.
 */
public class PlayerChaptersPresenter extends Presenter implements RxAdapter.AdapterListener {

    @Inject EventBus _bus;
    @Inject DataManager _dataManager;
    @Inject PlaybackManager _playbackManager;
    @Inject EpisodeChaptersManager _chaptersManager;

    Toolbar _toolbar;
    RecyclerView _list;

    private final Episode _episode;
    private EpisodeChapterAdapter _adapter;
    private Unbinder _unbinder;
    private Disposable _subscription;

    public PlayerChaptersPresenter(Episode episode) {
        _episode = episode;
    }

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        Application.injector().inject(this);

        _adapter = new EpisodeChapterAdapter();
        _adapter.setListener(this);
        _adapter.onCreate(activity);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);
        _unbinder = ButterKnife.bind(this, view);

        // Colours are applied before the first draw; the update handler repeats this if the
        // application data changes later.
        ViewUtil.applyColor(activity, _dataManager.getApplication(), _toolbar);
        _list.setLayoutManager(new LinearLayoutManager(activity));
        _list.setAdapter(_adapter);
        // Loads what the manager already holds; chapters that arrive later come in through the
        // EPISODE_CHAPTERS_AVAILABLE handler.
        _fill();

        // The tick fires first after 250 ms and then every 250 ms on the main thread, so the
        // highlight can trail playback by up to a quarter second.
        _subscription = new CompositeDisposable(
            _bus.queue(EventQueues.EPISODE_CHAPTERS_AVAILABLE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleChaptersAvailable()),

            _bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleUserApplicationDataUpdated()),

            RxSchedulers.mainThread().schedulePeriodicallyDirect(new HighlightTick(), 250, 250, TimeUnit.MILLISECONDS)
        );
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        // Disposing stops the tick and both handlers before the list and toolbar are released.
        _subscription.dispose();
        // Detaching lets the RecyclerView drop its adapter reference, since the adapter outlives
        // the view until onDestroy.
        _list.setAdapter(null);
        _unbinder.unbind();
        super.onDestroyView(activity);
    }

    @Override
    public void onDestroy() {
        _adapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onAdapterFinish() {
        // Reached through the AdapterListener registered in onCreate.
        finish();
    }

    private void _fill() {
        // Clearing first makes a repeat fill replace the rows instead of appending a second copy.
        _adapter.clear();
        _adapter.onNext(_chaptersManager.getEpisodeChapters(_episode));
        _highlight();
    }

    private void _highlight() {
        // safeEquals tolerates a null current episode. Example: with current episode X and
        // _episode Y, playing is false and the chapter is null, which clears any highlight.
        boolean playing = _episode != null && ObjectUtil.safeEquals(_playbackManager.getCurrentEpisode(), _episode);
        // The chapter is looked up at the player's current position, so a seek shows on the next
        // tick.
        EpisodeChapter chapter = playing ? _chaptersManager.getEpisodeChapterAtTime(_episode, _playbackManager.getPosition()) : null;
        _adapter.setPlayingChapter(chapter);
    }

    private class HighlightTick extends DefaultRunnable {
        @Override
        protected void _run() {
            _highlight();
        }
    }

    private class HandleChaptersAvailable extends DefaultConsumer<EpisodeChaptersAvailableEvent> {
        @Override
        protected void _accept(EpisodeChaptersAvailableEvent e) {
            // Events for other episodes are ignored; a match reloads every row, not only the new
            // ones.
            if (ObjectUtil.safeEquals(_episode, e.getEpisode())) {
                _fill();
            }
        }
    }

    private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {
        @Override
        protected void _accept(UserApplicationDataUpdatedEvent e) {
            ViewUtil.applyColor(getActivity(), _dataManager.getApplication(), _toolbar);
        }
    }
}
