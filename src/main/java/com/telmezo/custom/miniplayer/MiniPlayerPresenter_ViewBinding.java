/*
 * Connects MiniPlayerPresenter's view fields and click handlers to an inflated layout. The
 * constructor looks up each id in source, casts the view to its field's type and writes it
 * straight into the presenter. It also wires the four clickable views to presenter methods through
 * debouncing listeners. It keeps its own references to those four views so that unbind can detach
 * their listeners after nulling the presenter's fields. unbind works once; a second call throws.
 */
package com.telmezo.custom.miniplayer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.CircularPlayButton;

public class MiniPlayerPresenter_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which also makes it the marker that bindings are still live.
   */
  private MiniPlayerPresenter target;

  /**
   * Kept apart from the presenter's fields because unbind nulls those before it removes the
   * listeners.
   */
  private View playerBackgroundView;
  private View playButtonView;
  private View prevButtonView;
  private View nextButtonView;

  public MiniPlayerPresenter_ViewBinding(final MiniPlayerPresenter target, View source) {
    this.target = target;

    View view;
    // If an id is missing, Utils fails with an error that names the quoted field and method.
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.mini_player_progress_bar, "field '_progressBar'", ProgressBar.class);
    target._playerContainer = Utils.findRequiredView(source, R.id.mini_player_container, "field '_playerContainer'");
    target._playerContent = Utils.findRequiredView(source, R.id.mini_player_content, "field '_playerContent'");
    // The background view is both a bound field and the click target that opens the full player.
    view = Utils.findRequiredView(source, R.id.mini_player_background, "field '_playerBackground' and method 'onOpenPlayerClick'");
    target._playerBackground = view;
    playerBackgroundView = view;
    // DebouncingOnClickListener drops a click that arrives right after one it has just handled, so
    // a double tap opens the player only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenPlayerClick(p0);
      }
    });
    target._image = Utils.findRequiredViewAsType(source, R.id.mini_player_art_image, "field '_image'", ImageView.class);
    target._title = Utils.findRequiredViewAsType(source, R.id.mini_player_title, "field '_title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mini_player_play_pause_button, "field '_playButton' and method 'onPlayButtonClick'");
    // The view is cast separately because the uncast reference is still needed to attach and later
    // remove the listener.
    target._playButton = Utils.castView(view, R.id.mini_player_play_pause_button, "field '_playButton'", CircularPlayButton.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam turns the clicked View into the parameter type the handler declares.
        target.onPlayButtonClick(Utils.castParam(p0, "doClick", 0, "onPlayButtonClick", 0, CircularPlayButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mini_player_prev, "field '_prevButton' and method 'onPrevButtonClick'");
    target._prevButton = Utils.castView(view, R.id.mini_player_prev, "field '_prevButton'", ImageButton.class);
    prevButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevButtonClick(Utils.castParam(p0, "doClick", 0, "onPrevButtonClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mini_player_next, "field '_nextButton' and method 'onNextButtonClick'");
    target._nextButton = Utils.castView(view, R.id.mini_player_next, "field '_nextButton'", ImageButton.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextButtonClick(Utils.castParam(p0, "doClick", 0, "onNextButtonClick", 0, ImageButton.class));
      }
    });
    target._adView = Utils.findRequiredView(source, R.id.mini_player_ad, "field '_adView'");
    target._adText = Utils.findRequiredViewAsType(source, R.id.mini_player_ad_text, "field '_adText'", TextView.class);
  }

  @Override
  public void unbind() {
    MiniPlayerPresenter target = this.target;
    // Clearing target first makes any later call fail here instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._progressBar = null;
    target._playerContainer = null;
    target._playerContent = null;
    target._playerBackground = null;
    target._image = null;
    target._title = null;
    target._playButton = null;
    target._prevButton = null;
    target._nextButton = null;
    target._adView = null;
    target._adText = null;

    // Removing the listeners stops the views from calling into the detached presenter.
    playerBackgroundView.setOnClickListener(null);
    playerBackgroundView = null;
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    prevButtonView.setOnClickListener(null);
    prevButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
