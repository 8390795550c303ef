/*
 * Binds AuthActivity's toolbar and progress bar by id with type checks, and clears both on unbind,
 * which can run only once.
 */
package com.telmezo.custom.auth;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class AuthActivity_ViewBinding implements Unbinder {
  private AuthActivity target;

  public AuthActivity_ViewBinding(AuthActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not of the given class.
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.auth_toolbar, "field '_toolbar'", Toolbar.class);
    target._progress = Utils.findRequiredViewAsType(source, R.id.auth_progress, "field '_progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    AuthActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
    target._progress = null;
  }
}
