/*
 * Pages a channel's episodes for the playback queue from ChannelRepository. Each request asks for
 * LIMIT episodes after the id of the last episode already returned, and the offset argument is not
 * used.
 */
package com.telmezo.data.playback.pager;

import com.telmezo.data.channel.ChannelRepository;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Channel;
import com.telmezo.data.models.Episode;

import io.reactivex.Observable;

/**
 * A channel's episodes, paged from the local database after the last episode given.
 */
public class ChannelEpisodesQueuePager extends EpisodesQueuePager {
  private final ChannelRepository _repository;
  private final Channel _channel;
  private final int _userId;

  public ChannelEpisodesQueuePager(ChannelRepository repository, Channel channel, int userId) {
    _repository = repository;
    _channel = channel;
    _userId = userId;
  }

  @Override
  public Object getContainer() {
    return _channel;
  }

  @Override
  protected Observable<ApiPager<Episode>> _page(int offset, Episode last) {
    // Without a last episode, the first page passes 0 as the episode id to page after.
    return _repository.getEpisodes(_userId, _channel.getChannelId(), last != null ? last.getEpisodeId() : 0, LIMIT, false);
  }
}
