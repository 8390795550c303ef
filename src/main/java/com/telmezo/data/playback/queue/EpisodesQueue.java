package com.telmezo.data.playback.queue;

import com.telmezo.data.events.PlaybackQueueChangedEvent;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.pager.EpisodesQueuePager;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes to play, in the pager's order, and the current one. Pages are loaded ahead as the
 * current episode nears the end; additions and removals are told through observe(). Main thread
 * only.
 */
public class EpisodesQueue {
  // Pages are loaded while looking for the initial episode up to this many episodes
  private static final int MAX_SEARCHED = 200;

  private EpisodesQueuePager _pager;
  private final List<Episode> _episodes = new ArrayList<>();
  private final PublishSubject<PlaybackQueueChangedEvent> _subject = PublishSubject.create();
  private Episode _current;
  private Disposable _pageSubscription;

  /**
   * The repository may be null; pagers map their pages themselves.
   */
  public EpisodesQueue(EpisodesQueuePager pager, EpisodeRepository repository) {
    _pager = pager;
  }

  public Episode getInitialEpisode() {
    return _pager.getInitialEpisode();
  }

  public Object getContainer() {
    return _pager.getContainer();
  }

  public Episode getCurrentEpisode() {
    return _current;
  }

  public boolean contains(Episode episode) {
    return _episodes.contains(episode);
  }

  public List<Episode> getEpisodes() {
    return new ArrayList<>(_episodes);
  }

  public boolean isLoaded() {
    return !_episodes.isEmpty();
  }

  public Episode getPrev() {
    int index = _episodes.indexOf(_current);
    return index > 0 ? _episodes.get(index - 1) : null;
  }

  public Episode getNext() {
    int index = _episodes.indexOf(_current);
    return index >= 0 && index + 1 < _episodes.size() ? _episodes.get(index + 1) : null;
  }

  /**
   * Additions (with their position) and removals after the first load.
   */
  public Observable<PlaybackQueueChangedEvent> observe() {
    return _subject;
  }

  /**
   * Loads the first pages, as far as the initial episode, which becomes the current one (put first
   * when the pages don't hold it). Emits the episodes on the main thread.
   */
  public Observable<List<Episode>> load() {
    final Episode initial = getInitialEpisode();

    return _fill(initial).doOnNext(new Consumer<List<Episode>>() {
      @Override
      public void accept(List<Episode> episodes) {
        _episodes.clear();
        _episodes.addAll(episodes);
        _current = episodes.isEmpty() ? null : episodes.get(Math.max(0, episodes.indexOf(initial)));
        _pageAhead();
      }
    });
  }

  public void setCurrentEpisode(Episode episode) {
    int index = _episodes.indexOf(episode);

    if (index >= 0) {
      _current = _episodes.get(index);
      _pageAhead();
    }
  }

  /**
   * Drops every episode but the current one, then pages again around it.
   */
  public void clearButKeepCurrent() {
    _pager.reset();
    _clear();
  }

  /**
   * The same, paging from a new pager (e.g. the show in another sorting).
   */
  public void clearButKeepCurrent(EpisodesQueuePager pager) {
    _pager = pager;
    _clear();
  }

  /**
   * Stops loading pages.
   */
  public void release() {
    if (_pageSubscription != null) {
      _pageSubscription.dispose();
      _pageSubscription = null;
    }
  }

  @Override
  public String toString() {
    return "{ EpisodesQueue of " + getContainer() + ": " + _episodes.size() + " episodes, current " + (_current != null ? _current.getEpisodeId() : null) + " }";
  }

  private void _clear() {
    release();

    List<Episode> removed = new ArrayList<>(_episodes);
    removed.remove(_current);
    _episodes.clear();
    if (_current != null) {
      _episodes.add(_current);
    }

    if (!removed.isEmpty()) {
      _subject.onNext(PlaybackQueueChangedEvent.removed(removed));
    }

    _pageSubscription = _fill(_current).subscribeWith(new DefaultObserver<List<Episode>>() {
      @Override
      protected void _onNext(List<Episode> episodes) {
        _pageSubscription = null;
        int index = episodes.indexOf(_current);

        _add(episodes.subList(0, Math.max(0, index)), 0);
        _add(episodes.subList(index + 1, episodes.size()), _episodes.size());
        _pageAhead();
      }

      @Override
      protected void _onError(Throwable e) {
        super._onError(e);
        _pageSubscription = null;
      }
    });
  }

  private void _pageAhead() {
    if (_pageSubscription != null || !_pager.hasMore() || _episodes.indexOf(_current) < _episodes.size() - 2) {
      return;
    }

    _pageSubscription = _pager.next()
        .subscribeOn(RxSchedulers.io())
        .observeOn(RxSchedulers.mainThread())
        .subscribeWith(new DefaultObserver<List<Episode>>() {
          @Override
          protected void _onNext(List<Episode> episodes) {
            _pageSubscription = null;
            _add(episodes, _episodes.size());
          }

          @Override
          protected void _onError(Throwable e) {
            super._onError(e);
            _pageSubscription = null;
          }
        });
  }

  private void _add(List<Episode> episodes, int position) {
    List<Episode> added = new ArrayList<>();

    for (Episode episode : episodes) {
      if (!_episodes.contains(episode) && !added.contains(episode)) {
        added.add(episode);
      }
    }

    if (!added.isEmpty()) {
      _episodes.addAll(position, added);
      _subject.onNext(PlaybackQueueChangedEvent.added(added, position));
    }
  }

  /**
   * Pages as far as the target episode (just the first page without one), on the main thread.
   */
  private Observable<List<Episode>> _fill(final Episode target) {
    return _pageUntil(target, new ArrayList<Episode>())
        .map(new Function<List<Episode>, List<Episode>>() {
          @Override
          public List<Episode> apply(List<Episode> episodes) {
            if (target != null && !episodes.contains(target)) {
              episodes.add(0, target);
            }
            return episodes;
          }
        })
        .subscribeOn(RxSchedulers.io())
        .observeOn(RxSchedulers.mainThread());
  }

  private Observable<List<Episode>> _pageUntil(final Episode target, final List<Episode> found) {
    final EpisodesQueuePager pager = _pager;

    return pager.next().flatMap(new Function<List<Episode>, ObservableSource<List<Episode>>>() {
      @Override
      public ObservableSource<List<Episode>> apply(List<Episode> page) {
        found.addAll(page);

        boolean done = target == null || found.contains(target) || !pager.hasMore() || found.size() >= MAX_SEARCHED;
        return done ? Observable.just(found) : _pageUntil(target, found);
      }
    });
  }
}
