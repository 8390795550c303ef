/*
 * Pages a show's episodes for the playback queue through the show_episodes API route, using offset
 * and limit rather than a cursor from the last episode. The sort is fixed at construction, or else
 * taken from the show's user episode sorting each time a page is requested. When a repository is
 * given, each page is passed through its episode mapping before EpisodesQueuePager.next advances
 * the offset by the page size.
 */
package com.telmezo.data.playback.pager;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponsePagerParser;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;

/**
 * A show's episodes from the API (show_episodes), in the show's episode sorting.
 */
public class ShowEpisodesQueuePager extends EpisodesQueuePager {
  private final ApiClient _api;
  private final EpisodeRepository _repository;
  private final Show _show;
  /**
   * Returned as the queue's starting episode; it does not change which pages are requested.
   */
  private final Episode _initialEpisode;
  private final String _sorting;

  /**
   * sorting: Show.SORTING_NEWEST or SORTING_OLDEST; null for the show's own.
   */
  public ShowEpisodesQueuePager(ApiClient api, EpisodeRepository repository, Show show, Episode initialEpisode, String sorting) {
    _api = api;
    _repository = repository;
    _show = show;
    _initialEpisode = initialEpisode;
    _sorting = sorting;
  }

  @Override
  public Object getContainer() {
    return _show;
  }

  @Override
  public Episode getInitialEpisode() {
    return _initialEpisode;
  }

  @Override
  protected Observable<ApiPager<Episode>> _page(int offset, Episode last) {
    // Offset-based: with LIMIT 20, the third call after two full pages sends offset 40. The
    // last-episode argument is not used here.
    Observable<ApiPager<Episode>> page = _api.request(new ApiClient.RequestBuilder<ApiPager<Episode>>()
        .get()
        .route("show_episodes")
        .urlParams(ObjectUtil.mapStrings(
            "show_id", _show.getShowId(),
            "offset", offset,
            "limit", LIMIT,
            "sort", _sorting != null ? _sorting : _show.getUserEpisodesSorting()))
        .parser(new ApiResponsePagerParser<Episode>(EpisodeJsonParser.DECODER)));

    // Without a repository, the parsed page is returned as it is, skipping the repository mapping.
    return _repository != null ? page.map(_repository.MAP_EPISODE_PAGER) : page;
  }
}
