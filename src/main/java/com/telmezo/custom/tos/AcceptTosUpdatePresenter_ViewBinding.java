/*
 * Assigns and clears the presenter's web view field: the constructor assigns the tos_webview view
 * found in source, failing if it is missing or not a WebView, and unbind nulls it, throwing if
 * called twice.
 */
package com.telmezo.custom.tos;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class AcceptTosUpdatePresenter_ViewBinding implements Unbinder {
  private AcceptTosUpdatePresenter target;

  public AcceptTosUpdatePresenter_ViewBinding(AcceptTosUpdatePresenter target, View source) {
    this.target = target;

    target._webview = Utils.findRequiredViewAsType(source, R.id.tos_webview, "field '_webview'", WebView.class);
  }

  @Override
  public void unbind() {
    AcceptTosUpdatePresenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._webview = null;
  }
}
