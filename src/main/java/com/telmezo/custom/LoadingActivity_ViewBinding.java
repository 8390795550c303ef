/*
 * Binds LoadingActivity's two views by id and routes clicks on the error view to onRetryClick
 * through a debouncing listener. Unbind reverses every assignment and may run only once.
 */
package com.telmezo.custom;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoadingActivity_ViewBinding implements Unbinder {
  private LoadingActivity target;

  /**
   * Kept so unbind can detach the click listener from the same view.
   */
  private View view2131296516;

  public LoadingActivity_ViewBinding(final LoadingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, naming the field in the message.
    target._loading = Utils.findRequiredView(source, com.telmezo.custom.prod.app_52443.R.id.loading_progress, "field '_loading'");
    view = Utils.findRequiredView(source, com.telmezo.custom.prod.app_52443.R.id.loading_error, "field '_errorView' and method 'onRetryClick'");
    target._errorView = view;
    view2131296516 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRetryClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    LoadingActivity target = this.target;
    // A second unbind is rejected because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._loading = null;
    target._errorView = null;

    view2131296516.setOnClickListener(null);
    view2131296516 = null;
  }
}
