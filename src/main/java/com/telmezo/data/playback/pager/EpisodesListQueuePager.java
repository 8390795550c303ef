package com.telmezo.data.playback.pager;

import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed list of episodes, given in one page. It has no container, so its initial episode (the
 * first one unless told) is what tells two lists apart.
 */
public class EpisodesListQueuePager extends EpisodesQueuePager {
  private final List<Episode> _episodes;
  private final Episode _initialEpisode;

  public EpisodesListQueuePager(List<Episode> episodes) {
    this(episodes, null);
  }

  public EpisodesListQueuePager(List<Episode> episodes, Episode current) {
    _episodes = new ArrayList<>(episodes);
    _initialEpisode = current != null ? current : (_episodes.isEmpty() ? null : _episodes.get(0));
  }

  @Override
  public Object getContainer() {
    return null;
  }

  @Override
  public Episode getInitialEpisode() {
    return _initialEpisode;
  }

  @Override
  protected Observable<ApiPager<Episode>> _page(int offset, Episode last) {
    return Observable.just(new ApiPager<Episode>().setItems(offset == 0 ? _episodes : new ArrayList<Episode>()));
  }
}
