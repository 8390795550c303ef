/*
 * Binds a ChapterViewHolder's time, image, title and link fields to views found by id inside the
 * item view, and clears them again on unbind. Each lookup fails at bind time if the id is missing
 * or the view has another type, and the error names the field.
 */
package com.telmezo.custom.player.chapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class ChapterViewHolder_ViewBinding implements Unbinder {
  private ChapterViewHolder target;

  @UiThread
  public ChapterViewHolder_ViewBinding(ChapterViewHolder target, View source) {
    this.target = target;

    target.time = Utils.findRequiredViewAsType(source, R.id.chapter_item_time, "field 'time'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.chapter_item_image, "field 'image'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.chapter_item_title, "field 'title'", TextView.class);
    target.link = Utils.findRequiredViewAsType(source, R.id.chapter_item_link, "field 'link'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChapterViewHolder target = this.target;
    // The target field doubles as the bound flag. The first unbind clears it, so a second call
    // throws instead of touching a detached holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.time = null;
    target.image = null;
    target.title = null;
    target.link = null;
  }
}
