package com.telmezo.data.playback.pager;

import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * The source of an EpisodesQueue: its container and its episodes, page after page.
 */
public abstract class EpisodesQueuePager {
  protected static final int LIMIT = 20;

  private int _offset;
  private Episode _last;
  private boolean _hasMore = true;

  /**
   * What the episodes belong to (Show, Channel, UserCollection); null for a plain list.
   */
  public abstract Object getContainer();

  /**
   * The episode to start from; null for the first one.
   */
  public Episode getInitialEpisode() {
    return null;
  }

  public boolean hasMore() {
    return _hasMore;
  }

  /**
   * Pages again from the first page.
   */
  public void reset() {
    _offset = 0;
    _last = null;
    _hasMore = true;
  }

  /**
   * The page after the ones already given.
   */
  public Observable<List<Episode>> next() {
    return _page(_offset, _last).map(new Function<ApiPager<Episode>, List<Episode>>() {
      @Override
      public List<Episode> apply(ApiPager<Episode> page) {
        List<Episode> items = page.getItems() != null ? page.getItems() : new ArrayList<Episode>();

        _offset += items.size();
        _last = items.isEmpty() ? _last : items.get(items.size() - 1);
        _hasMore = !items.isEmpty() && (page.hasMore() || items.size() >= LIMIT);
        return items;
      }
    });
  }

  /**
   * One page of at most LIMIT episodes, starting at offset or after last (null for the first page).
   */
  protected abstract Observable<ApiPager<Episode>> _page(int offset, Episode last);
}
