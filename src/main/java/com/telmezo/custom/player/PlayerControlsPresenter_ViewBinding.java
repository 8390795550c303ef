/*
 * ButterKnife binding for PlayerControlsPresenter: the constructor looks up the episode title,
 * seekbar, progress labels, podcast and live areas and seven buttons in the given root view and
 * stores them in the presenter's fields. Each button gets a debouncing click listener that
 * forwards to one presenter method, and the button is also kept in a private field so its listener
 * can be removed later. unbind() reverses both steps and may run only once per binding.
 */
package com.telmezo.custom.player;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.CircularPlayButton;
import com.telmezo.custom.view.IndicatorImageButton;
import com.telmezo.custom.view.MarkedSeekBar;

/**
 * Holds the presenter until unbind(); a null target marks the binding as already cleared.
 */
public class PlayerControlsPresenter_ViewBinding implements Unbinder {
  private PlayerControlsPresenter target;

  /**
   * Each of these view fields keeps one clickable button so unbind() can detach its listener after
   * the presenter's own button fields have been nulled.
   */
  private View view2131296614;

  private View view2131296616;

  private View view2131296613;

  private View view2131296611;

  private View view2131296610;

  private View view2131296609;

  private View view2131296620;

  /**
   * Every lookup uses findRequiredView or findRequiredViewAsType, which fail with an exception
   * naming the field or method in the description string when the id is missing or the view has
   * the wrong type, so an incomplete layout fails here rather than on a later null access.
   */
  public PlayerControlsPresenter_ViewBinding(final PlayerControlsPresenter target, View source) {
    this.target = target;

    View view;
    target._episodeTitle = Utils.findRequiredViewAsType(source, R.id.player_episode_title, "field '_episodeTitle'", TextView.class);
    target._seekbar = Utils.findRequiredViewAsType(source, R.id.player_controls_seekbar, "field '_seekbar'", MarkedSeekBar.class);
    target._progressCurrent = Utils.findRequiredViewAsType(source, R.id.player_controls_progress_current, "field '_progressCurrent'", TextView.class);
    target._progressTotal = Utils.findRequiredViewAsType(source, R.id.player_controls_progress_total, "field '_progressTotal'", TextView.class);
    target._playerPodcastArea = Utils.findRequiredView(source, R.id.player_controls_podcast, "field '_playerPodcastArea'");
    target._playerLiveArea = Utils.findRequiredView(source, R.id.player_controls_live, "field '_playerLiveArea'");
    // For a button with both a field and a click method, the view is first fetched as a plain
    // View, then cast for the field, and that same instance receives the listener.
    view = Utils.findRequiredView(source, R.id.player_controls_play, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.player_controls_play, "field '_playButton'", CircularPlayButton.class);
    view2131296614 = view;
    // The listener captures the final target parameter, so it keeps calling this presenter until
    // unbind() removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_controls_prev, "field '_prevButton' and method 'onPreviusEpisodeClick'");
    target._prevButton = Utils.castView(view, R.id.player_controls_prev, "field '_prevButton'", ImageButton.class);
    view2131296616 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviusEpisodeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_controls_next, "field '_nextButton' and method 'onNextEpisodeClick'");
    target._nextButton = Utils.castView(view, R.id.player_controls_next, "field '_nextButton'", ImageButton.class);
    view2131296613 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextEpisodeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_controls_like, "field '_likeButton' and method 'onLikeEpisodeClick'");
    // Cast to PlayerLikeButton, so the layout must declare that class for this id or binding
    // fails.
    target._likeButton = Utils.castView(view, R.id.player_controls_like, "field '_likeButton'", PlayerLikeButton.class);
    view2131296611 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLikeEpisodeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_controls_chat, "field '_chatButton' and method 'onChatClick'");
    target._chatButton = Utils.castView(view, R.id.player_controls_chat, "field '_chatButton'", IndicatorImageButton.class);
    view2131296610 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChatClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_controls_chapters, "field '_chaptersButton' and method 'onChaptersClick'");
    target._chaptersButton = Utils.castView(view, R.id.player_controls_chapters, "field '_chaptersButton'", ImageButton.class);
    view2131296609 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChaptersClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_controls_share, "field '_shareButton' and method 'onShareClick'");
    target._shareButton = Utils.castView(view, R.id.player_controls_share, "field '_shareButton'", ImageButton.class);
    view2131296620 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClick();
      }
    });
  }

  /**
   * Order matters: target is read and then cleared first, so a second call finds null and throws
   * instead of calling setOnClickListener on view fields that are already null.
   */
  @Override
  public void unbind() {
    PlayerControlsPresenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the presenter's view fields stops it from holding the view hierarchy after
    // unbinding.
    target._episodeTitle = null;
    target._seekbar = null;
    target._progressCurrent = null;
    target._progressTotal = null;
    target._playerPodcastArea = null;
    target._playerLiveArea = null;
    target._playButton = null;
    target._prevButton = null;
    target._nextButton = null;
    target._likeButton = null;
    target._chatButton = null;
    target._chaptersButton = null;
    target._shareButton = null;

    // Removing the listeners drops their references to the presenter, so a stray click after
    // unbinding cannot reach it.
    view2131296614.setOnClickListener(null);
    view2131296614 = null;
    view2131296616.setOnClickListener(null);
    view2131296616 = null;
    view2131296613.setOnClickListener(null);
    view2131296613 = null;
    view2131296611.setOnClickListener(null);
    view2131296611 = null;
    view2131296610.setOnClickListener(null);
    view2131296610 = null;
    view2131296609.setOnClickListener(null);
    view2131296609 = null;
    view2131296620.setOnClickListener(null);
    view2131296620 = null;
  }
}
