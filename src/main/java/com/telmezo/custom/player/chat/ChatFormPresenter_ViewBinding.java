/*
 * Binds the chat form presenter's toolbar, text field, send button and both status views by id. It
 * also wires clicks on the unverified notice to onVerifyUserClick through a
 * DebouncingOnClickListener. unbind nulls every bound field and detaches that click listener, so
 * the view no longer calls into the presenter afterward.
 */
package com.telmezo.custom.player.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class ChatFormPresenter_ViewBinding implements Unbinder {
  private ChatFormPresenter target;

  /**
   * Kept after binding only so unbind can remove the click listener set on the unverified notice.
   */
  private View view2131296405;

  @UiThread
  public ChatFormPresenter_ViewBinding(final ChatFormPresenter target, View source) {
    this.target = target;

    target._toolbar = Utils.findRequiredViewAsType(source, R.id.chat_toolbar, "field '_toolbar'", Toolbar.class);
    target._textField = Utils.findRequiredViewAsType(source, R.id.chat_send_message, "field '_textField'", EditText.class);
    target._sendButton = Utils.findRequiredViewAsType(source, R.id.chat_send_button, "field '_sendButton'", ImageButton.class);
    // Looked up as a plain View, so no type check is made for the banned notice.
    target._bannedView = Utils.findRequiredView(source, R.id.chat_status_banned, "field '_bannedView'");
    view2131296405 = Utils.findRequiredView(source, R.id.chat_status_unverified, "field '_unverifiedView' and method 'onVerifyUserClick'");
    target._unverifiedView = view2131296405;
    // ButterKnife's debouncing listener ignores a tap that comes right after another one before
    // forwarding it to the presenter.
    view2131296405.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onVerifyUserClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatFormPresenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
    target._textField = null;
    target._sendButton = null;
    target._bannedView = null;
    target._unverifiedView = null;

    // Clearing the listener before dropping the reference stops the notice from holding the
    // presenter through the anonymous class.
    view2131296405.setOnClickListener(null);
    view2131296405 = null;
  }
}
