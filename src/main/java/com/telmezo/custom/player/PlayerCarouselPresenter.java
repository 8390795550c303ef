/*
 * Keeps its own copy of the queue in _episodes, the list that the adapter, the page listener and
 * _select all index into. The copy is reloaded only on queue-change events; pager moves are muted
 * during the reload, and then the pager jumps to the current episode without animation.
 * Episode-change events scroll smoothly instead. Subscriptions and the page listener exist from
 * onViewCreated to onDestroyView, which removes them before unbinding so no event touches a
 * released view.
 */
package com.telmezo.custom.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.viewpager.FragmentStatePagerAdapter;
import com.telmezo.custom.view.HorizontalViewPager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackQueueChangedEvent;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The artwork carousel: one PlayerEpisodeImageFragment per episode of the playback queue. The
 * pager follows the current episode, a swipe moves playback to the swiped episode, and every live
 * page gets updateUI() on episode, segment and state changes (nothing else calls it).
 */
public class PlayerCarouselPresenter extends Presenter {

    @Inject PlaybackManager _playbackManager;
    @Inject EventBus _bus;

    HorizontalViewPager _viewPager;

    private final FragmentManager _fragmentManager;
    /**
     * Mirror of the playback queue as of the last load; pager positions are indices into it, so it
     * must change only together with notifyDataSetChanged.
     */
    private final List<Episode> _episodes = new ArrayList<>();
    private CarouselAdapter _adapter;
    private Unbinder _unbinder;
    private Disposable _subscription;
    /**
     * True while the code moves the pager, so that only user swipes move playback.
     */
    private boolean _selecting;

    public PlayerCarouselPresenter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        Application.injector().inject(this);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);
        _unbinder = ButterKnife.bind(this, view);

        // The copy is filled before the adapter is set, so the pager sees the full count at once.
        // _select(false) then jumps straight to the current episode.
        _episodes.addAll(_playbackManager.getEpisodes());
        _adapter = new CarouselAdapter(_fragmentManager);
        _viewPager.setAdapter(_adapter);
        _select(false);
        _viewPager.addOnPageChangeListener(new PageChangeListener());

        _subscription = new CompositeDisposable(
            _bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleEpisodeChange()),

            _bus.queue(EventQueues.PLAYBACK_QUEUE_CHANGED)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleQueueChange()),

            _bus.queue(EventQueues.PLAYBACK_SEGMENT_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new UpdatePages()),

            _bus.queue(EventQueues.PLAYBACK_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new UpdatePages())
        );
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        // Disposing first keeps bus events from calling _select or _updatePages on a view that is
        // about to be unbound.
        _subscription.dispose();
        _viewPager.clearOnPageChangeListeners();
        _unbinder.unbind();
        super.onDestroyView(activity);
    }

    private void _select(boolean smooth) {
        // indexOf relies on Episode.equals. A current episode missing from the copy (index -1), or
        // already shown, leaves the pager alone. Example: with copy [A, B, C], current episode C
        // and the pager on 0, this calls setCurrentItem(2).
        int index = _episodes.indexOf(_playbackManager.getCurrentEpisode());

        if (index >= 0 && index != _viewPager.getCurrentItem()) {
            // The pager reports the new selection to onPageSelected during setCurrentItem, so the
            // flag must be set around the call for the listener to skip it.
            _selecting = true;
            _viewPager.setCurrentItem(index, smooth);
            _selecting = false;
        }
    }

    private void _updatePages() {
        // Walks every fragment the manager holds, not only pager pages. _updatePage keeps only
        // artwork fragments that have a view, and a null entry fails its instanceof check.
        for (Fragment fragment : _fragmentManager.getFragments()) {
            _updatePage(fragment);
        }
    }

    private static void _updatePage(Fragment fragment) {
        // A page whose view is not created yet has nothing to update: its onStart does it.
        if (fragment instanceof PlayerEpisodeImageFragment && fragment.getView() != null) {
            ((PlayerEpisodeImageFragment) fragment).updateUI();
        }
    }

    private class CarouselAdapter extends FragmentStatePagerAdapter {

        CarouselAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            return PlayerEpisodeImageFragment.newInstance(_episodes.get(position));
        }

        @Override
        public void reuseFragment(int position, Fragment fragment) {
            _updatePage(fragment);
        }

        @Override
        public long getItemId(int position) {
            return _episodes.get(position).getEpisodeId();
        }

        @Override
        public int getCount() {
            return _episodes.size();
        }
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // A position past the end of the copy yields no episode and therefore no move.
            Episode episode = position < _episodes.size() ? _episodes.get(position) : null;

            // Playback moves only for a user swipe, to an episode other than the current one, and
            // only when the manager allows it. Otherwise the pager stays where it was swiped.
            if (!_selecting && episode != null && !episode.equals(_playbackManager.getCurrentEpisode())
                    && _playbackManager.canMoveTo(episode)) {
                _playbackManager.moveTo(episode);
            }
        }
    }

    private class HandleEpisodeChange extends DefaultConsumer<PlaybackEpisodeChangeEvent> {
        @Override
        protected void _accept(PlaybackEpisodeChangeEvent e) {
            _select(true);
            _updatePages();
        }
    }

    private class HandleQueueChange extends DefaultConsumer<PlaybackQueueChangedEvent> {
        @Override
        protected void _accept(PlaybackQueueChangedEvent e) {
            // Pages shifting under notifyDataSetChanged may change the pager's selection; the flag
            // keeps those selections from moving playback.
            _selecting = true;
            _episodes.clear();
            _episodes.addAll(_playbackManager.getEpisodes());
            _adapter.notifyDataSetChanged();
            _selecting = false;
            // Called after the flag is cleared because _select sets and clears it itself. It jumps
            // to the current episode's new index.
            _select(false);
        }
    }

    /**
     * Segment and state changes (ad shown or over, playing or not).
     */
    private class UpdatePages extends DefaultConsumer<Object> {
        @Override
        protected void _accept(Object e) {
            _updatePages();
        }
    }
}
