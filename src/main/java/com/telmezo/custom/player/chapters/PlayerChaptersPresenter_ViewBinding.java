/*
 * Binds a PlayerChaptersPresenter's _toolbar and _list fields to the chapters_toolbar and list
 * views inside the given source view, and nulls both on unbind.
 */
package com.telmezo.custom.player.chapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class PlayerChaptersPresenter_ViewBinding implements Unbinder {
  private PlayerChaptersPresenter target;

  @UiThread
  public PlayerChaptersPresenter_ViewBinding(PlayerChaptersPresenter target, View source) {
    this.target = target;

    target._toolbar = Utils.findRequiredViewAsType(source, R.id.chapters_toolbar, "field '_toolbar'", Toolbar.class);
    target._list = Utils.findRequiredViewAsType(source, R.id.list, "field '_list'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerChaptersPresenter target = this.target;
    // Once target is cleared, a repeated unbind throws instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
    target._list = null;
  }
}
