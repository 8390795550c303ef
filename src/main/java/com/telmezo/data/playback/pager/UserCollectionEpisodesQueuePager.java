/*
 * Pages a user collection's episodes for the playback queue from UserCollectionsRepository. Each
 * request asks for LIMIT episodes after a date cursor taken from the last episode of the previous
 * page. Liked collections use the episode's like date and all other types its play date. The
 * repository's list is wrapped in an ApiPager that sets only its items, so EpisodesQueuePager
 * relies on a page of LIMIT episodes to expect more.
 */
package com.telmezo.data.playback.pager;

import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.UserCollection;
import com.telmezo.data.repositories.UserCollectionsRepository;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.List;

/**
 * A user's liked or played episodes, newest first, paged by date from the local database.
 */
public class UserCollectionEpisodesQueuePager extends EpisodesQueuePager {
  private final UserCollectionsRepository _repository;
  private final UserCollection _collection;
  private final Episode _initialEpisode;

  /**
   * userId: the logged user, whose collection it is.
   */
  public UserCollectionEpisodesQueuePager(UserCollectionsRepository repository, UserCollection collection, Episode initialEpisode, int userId) {
    _repository = repository;
    _collection = collection;
    _initialEpisode = initialEpisode;
  }

  @Override
  public Object getContainer() {
    return _collection;
  }

  @Override
  public Episode getInitialEpisode() {
    return _initialEpisode;
  }

  @Override
  protected Observable<ApiPager<Episode>> _page(int offset, Episode last) {
    // The first page has no cursor (null date). After that, for a liked collection, the last
    // episode's liked-at value becomes the cursor for the next request. The offset is ignored.
    String date = last == null ? null : (_collection.getType() == UserCollection.Type.LIKED_EPISODES ? last.getLikedAt() : last.getPlayedAt());

    return _repository.getEpisodes(_collection, date, LIMIT, false).map(new Function<List<Episode>, ApiPager<Episode>>() {
      @Override
      public ApiPager<Episode> apply(List<Episode> episodes) {
        return new ApiPager<Episode>().setItems(episodes);
      }
    });
  }
}
