/*
 * Assigns and clears the activity's toolbar field: the constructor looks up tos_toolbar in the
 * given view and assigns it, and unbind nulls it, throwing on a second call because the target
 * reference is cleared first.
 */
package com.telmezo.custom.tos;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class AcceptTosUpdateActivity_ViewBinding implements Unbinder {
  private AcceptTosUpdateActivity target;

  public AcceptTosUpdateActivity_ViewBinding(AcceptTosUpdateActivity target, View source) {
    this.target = target;

    target._toolbar = Utils.findRequiredViewAsType(source, R.id.tos_toolbar, "field '_toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    AcceptTosUpdateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
  }
}
