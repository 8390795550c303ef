/*
 * ButterKnife binding for PlayerEpisodeImagePresenter: the constructor finds the artwork, ad,
 * info, and chapter views in the root view and assigns them to the presenter's fields. The info
 * view also gets a debouncing listener calling onInfoClick. unbind() clears the fields and that
 * listener, and throws if called a second time.
 */
package com.telmezo.custom.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class PlayerEpisodeImagePresenter_ViewBinding implements Unbinder {
  private PlayerEpisodeImagePresenter target;

  /**
   * Keeps the info view so its listener can be removed after the presenter's _infoButton has been
   * nulled.
   */
  private View view2131296628;

  public PlayerEpisodeImagePresenter_ViewBinding(final PlayerEpisodeImagePresenter target,
      View source) {
    this.target = target;

    View view;
    target._image = Utils.findRequiredViewAsType(source, R.id.player_episode_image, "field '_image'", ImageView.class);
    target._adView = Utils.findRequiredView(source, R.id.player_episode_ad, "field '_adView'");
    target._adImageView = Utils.findRequiredViewAsType(source, R.id.player_episode_ad_image, "field '_adImageView'", ImageView.class);
    // The info view is stored as a plain View, so no cast is needed before attaching the click
    // handler.
    view = Utils.findRequiredView(source, R.id.player_episode_info, "field '_infoButton' and method 'onInfoClick'");
    target._infoButton = view;
    view2131296628 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoClick();
      }
    });
    target._chapterText = Utils.findRequiredViewAsType(source, R.id.player_episode_chapter, "field '_chapterText'", TextView.class);
    target._chapterImage = Utils.findRequiredViewAsType(source, R.id.player_episode_chapter_image, "field '_chapterImage'", ImageView.class);
    target._chapterImageAnimated = Utils.findRequiredViewAsType(source, R.id.player_episode_chapter_image_animated, "field '_chapterImageAnimated'", ImageView.class);
  }

  @Override
  public void unbind() {
    // target is cleared before anything else, so a repeated call throws instead of dereferencing
    // the nulled view field.
    PlayerEpisodeImagePresenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._image = null;
    target._adView = null;
    target._adImageView = null;
    target._infoButton = null;
    target._chapterText = null;
    target._chapterImage = null;
    target._chapterImageAnimated = null;

    // Detaching the listener drops its captured reference to the presenter.
    view2131296628.setOnClickListener(null);
    view2131296628 = null;
  }
}
