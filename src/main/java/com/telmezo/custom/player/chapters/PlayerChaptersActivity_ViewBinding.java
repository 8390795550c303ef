/*
 * Binds the activity's _toolbar field to the chapters_toolbar view and nulls it on unbind. A
 * missing or wrongly typed view fails at bind time, and a second unbind throws because the first
 * one clears target.
 */
package com.telmezo.custom.player.chapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class PlayerChaptersActivity_ViewBinding implements Unbinder {
  private PlayerChaptersActivity target;

  @UiThread
  public PlayerChaptersActivity_ViewBinding(PlayerChaptersActivity target, View source) {
    this.target = target;

    target._toolbar = Utils.findRequiredViewAsType(source, R.id.chapters_toolbar, "field '_toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerChaptersActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
  }
}
