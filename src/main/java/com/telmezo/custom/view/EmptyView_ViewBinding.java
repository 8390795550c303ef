/*
 * Assigns and clears EmptyView's three child view fields: the constructor looks up the title,
 * image and message views in source and assigns them, failing if one is missing or of another
 * type, and unbind nulls all three.
 */
package com.telmezo.custom.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class EmptyView_ViewBinding implements Unbinder {
  private EmptyView target;

  public EmptyView_ViewBinding(EmptyView target, View source) {
    this.target = target;

    target._titleView = Utils.findRequiredViewAsType(source, R.id.empty_view_title, "field '_titleView'", TextView.class);
    target._imageView = Utils.findRequiredViewAsType(source, R.id.empty_view_image, "field '_imageView'", ImageView.class);
    target._messageView = Utils.findRequiredViewAsType(source, R.id.empty_view_message, "field '_messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    EmptyView target = this.target;
    // The target is cleared before the fields, so a second unbind throws instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._titleView = null;
    target._imageView = null;
    target._messageView = null;
  }
}
