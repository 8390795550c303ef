/*
 * Supplies the ListPresenter base with the three parts it builds a list from: an adapter for the
 * current show's episodes, a pager over that show's episodes, and a vertical linear layout. The
 * pager is a ShowEpisodesQueuePager, built from the injected API client and episode repository.
 * QueuePager wraps it and maps the list paging calls onto the queue pager's reset, next and
 * hasMore.
 */
package com.telmezo.custom.main;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.telmezo.custom.Application;
import com.telmezo.custom.common.ListPresenter;
import com.telmezo.custom.common.adapter.RxAdapter;
import com.telmezo.custom.common.pager.Pager;
import com.telmezo.custom.data.DataManager;
import com.telmezo.data.api.ApiClient;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.pager.EpisodesQueuePager;
import com.telmezo.data.playback.pager.ShowEpisodesQueuePager;
import com.telmezo.data.repositories.EpisodeRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

/**
 * The show's episodes (route show_episodes, in the show's sorting), page after page.
 */
public class MainEpisodesPresenter extends ListPresenter<Episode> {

  @Inject ApiClient _api;
  @Inject EpisodeRepository _episodeRepository;

  private final DataManager _dataManager;

  public MainEpisodesPresenter(DataManager dataManager) {
    super(dataManager);
    _dataManager = dataManager;

    Application.injector().inject(this);
  }

  @Override
  protected RxAdapter<Episode, ? extends RecyclerView.ViewHolder> _createAdapter() {
    return new MainEpisodesAdapter(_dataManager.getShow());
  }

  @Override
  protected Pager<Episode> _createPager() {
    // The show is read from the data manager when the pager is created, not on each page load. The
    // two trailing nulls are passed on as they stand.
    return new QueuePager(new ShowEpisodesQueuePager(_api, _episodeRepository, _dataManager.getShow(), null, null));
  }

  @Override
  protected RecyclerView.LayoutManager _createLayoutManager(Context context) {
    return new LinearLayoutManager(context);
  }

  /**
   * The playback queue's pager seen as a list Pager.
   */
  private static class QueuePager implements Pager<Episode> {
    private final EpisodesQueuePager _pager;

    QueuePager(EpisodesQueuePager pager) {
      _pager = pager;
    }

    @Override
    public Observable<List<Episode>> refresh() {
      // Rewinding before fetching makes refresh return the first page again, not the page after
      // the last one fetched.
      _pager.reset();
      return _pager.next();
    }

    @Override
    public Observable<List<Episode>> nextPage() {
      return _pager.next();
    }

    @Override
    public boolean hasNextPage() {
      return _pager.hasMore();
    }

    @Override
    public void reset() {
      _pager.reset();
    }
  }
}
