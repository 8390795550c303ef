/*
 * Lists a show's episodes as EpisodeItemView rows and acts on their play and info taps. A play tap
 * toggles the shared PlaybackManager: it pauses when the tapped episode is the one playing,
 * otherwise it loads that episode with the show and plays it. Between onViewCreated and
 * onDestroyView it listens for playback episode and state changes and calls update on the affected
 * rows so they can redraw. Item ids are episode ids, which keeps row identity stable across
 * updates.
 */
package com.telmezo.custom.main;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.adapter.ItemAdapter;
import com.telmezo.custom.player.info.PlayerEpisodeInfoDialog;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.EpisodeItemView;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

public class MainEpisodesAdapter
  extends ItemAdapter<Episode, EpisodeViewHolder>
  implements EpisodeItemView.ActionListener {

  /**
   * Injected dependencies.
   */
  @Inject EventBus _bus;
  @Inject PlaybackManager _playbackManager;

  /**
   * Locals.
   */
  private final Show _show;
  /**
   * Holds both bus subscriptions; null before onViewCreated and after onDestroyView.
   */
  private CompositeDisposable _subscription;

  public MainEpisodesAdapter(@NonNull final Show show) {
    _show = show;

    Application.injector().inject(this);

    // Stable ids rely on getItemId returning the episode id, so two entries with the same episode
    // id would break the id contract.
    setHasStableIds(true);
  }

  @Override
  public void onViewCreated(@NonNull final BaseActivity activity,
                            @Nullable final Bundle savedInstanceState) {

    super.onViewCreated(activity, savedInstanceState);

    // Subscribe to player changes events
    _subscription = new CompositeDisposable(
        _bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePlaybackEpisodeChange()),
        _bus.queue(EventQueues.PLAYBACK_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePlaybackStateChange())
    );
  }

  @Override
  public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.main_episodes_list_item, parent, false);

    // The inflated root is itself the EpisodeItemView, so the same view is passed twice; the cast
    // fails if the layout root is another type.
    return new EpisodeViewHolder(view, (EpisodeItemView) view);
  }

  @Override
  public void onBindViewHolder(EpisodeViewHolder holder, int position) {
    final Episode episode = get(position);

    holder.episodeView.setEpisode(episode);
    // Every row reports its play and info taps back to this adapter.
    holder.episodeView.setActionListener(this);
  }

  @Override
  @CallSuper
  public void onDestroyView(@NonNull final BaseActivity activity) {

    // Unsubscribe from events
    if (_subscription != null) {
      _subscription.dispose();
      _subscription = null;
    }

    super.onDestroyView(activity);
  }

  @Override
  public long getItemId(int index) {
    Episode episode = get(index);

    return episode.getEpisodeId();
  }

  @Override
  public void onEpisodeActionPlay(final Episode episode) {

    // In case user has clicked on the currently playing episode and it's
    // playing, pause it
    if (_playbackManager.isPlaying() && ObjectUtil.safeEquals(episode, _playbackManager.getCurrentEpisode())) {
      // Reached only when playback is running and the tapped episode equals the current one by
      // ObjectUtil.safeEquals, so a second tap on the playing row pauses it.
      _playbackManager.pause();

      return;
    }

    // Load and play the episode
    _playbackManager.load(episode, _show);
    // Any other tap, including one on the current episode while it is paused, goes through load
    // with this adapter's show before play.
    _playbackManager.play();
  }

  @Override
  public void onEpisodeActionInfo(final Episode episode) {

    // Open episode info
    PlayerEpisodeInfoDialog dialog = new PlayerEpisodeInfoDialog(getActivity(), episode);
    dialog.show();
  }

  private class HandlePlaybackStateChange extends DefaultConsumer<PlaybackStateChangeEvent> {
    @Override
    protected void _accept(final PlaybackStateChangeEvent event) {
      // The event's episode is looked up in this list; when get yields null the rows are left
      // alone.
      Episode episode = get(getItemIndex(event.getEpisode()));

      if (episode != null) {
        update(episode);
      }
    }
  }

  private class HandlePlaybackEpisodeChange extends DefaultConsumer<PlaybackEpisodeChangeEvent> {
    @Override
    protected void _accept(final PlaybackEpisodeChangeEvent event) {

      // Update previously playing episode
      Episode episode = get(getItemIndex(event.getPreviusEpisode()));

      // Both the previous and the new episode are refreshed so each row can redraw its playing
      // state; each lookup is null-checked on its own since either may be absent.
      if (episode != null) {
        update(episode);
      }

      // Update currently playing episode
      episode = get(getItemIndex(event.getEpisode()));

      if (episode != null) {
        update(episode);
      }
    }
  }
}
