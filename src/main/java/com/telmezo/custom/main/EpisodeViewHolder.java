package com.telmezo.custom.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telmezo.custom.view.EpisodeItemView;

/**
 * A row of the episode list: its root is the EpisodeItemView.
 */
public class EpisodeViewHolder extends RecyclerView.ViewHolder {

  public final EpisodeItemView episodeView;

  public EpisodeViewHolder(View itemView, EpisodeItemView episodeView) {
    super(itemView);
    this.episodeView = episodeView;
  }
}
