/*
 * Connects ExpiredActivity to its layout. The constructor finds the two hint TextViews and the get
 * button in the given source view, stores the text views in the activity's fields, and routes
 * button clicks to onGetRadioClick through a debouncing listener. unbind clears all of this and
 * may be called only once.
 */
package com.telmezo.custom.expired;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class ExpiredActivity_ViewBinding implements Unbinder {
  private ExpiredActivity target;

  /**
   * Kept so unbind can remove the click listener.
   */
  private View view7f0900ce;

  public ExpiredActivity_ViewBinding(final ExpiredActivity target, View source) {
    this.target = target;

    View view;
    target._listenerHint = Utils.findRequiredViewAsType(source, R.id.expired_listener_hint, "field '_listenerHint'", TextView.class);
    target._ownerrHint = Utils.findRequiredViewAsType(source, R.id.expired_owner_hint, "field '_ownerrHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.expired_get_button, "method 'onGetRadioClick'");
    view7f0900ce = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onGetRadioClick();
      }
    });
  }

  @Override
  public void unbind() {
    ExpiredActivity target = this.target;
    // The first unbind clears target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._listenerHint = null;
    target._ownerrHint = null;

    view7f0900ce.setOnClickListener(null);
    view7f0900ce = null;
  }
}
