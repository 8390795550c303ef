/*
 * Connects a MainInfoPresenter to its inflated view. The constructor looks up each view by id
 * under source, checks its type and stores it in the presenter's matching field, and for the
 * tappable views it attaches a click listener that calls the presenter's handler. The tappable
 * views are also kept in fields here so that unbind can later detach their listeners. unbind
 * reverses the work: it clears the presenter's view fields and the listeners, and it may succeed
 * only once per binding. The binding must exist before the presenter reads any of its view fields.
 */
package com.telmezo.custom.main;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class MainInfoPresenter_ViewBinding implements Unbinder {
  /**
   * The presenter being bound; unbind sets it to null, which marks the binding as cleared.
   */
  private MainInfoPresenter target;

  /**
   * These views received a listener and are kept only so unbind can remove it; the label views and
   * the description get no listener and are not stored.
   */
  private View showImageClickView;

  private View showNameClickView;

  private View authorNameClickView;

  private View promoButtonClickView;

  private View emailValueClickView;

  private View facebookValueClickView;

  private View twitterValueClickView;

  private View webValueClickView;

  private View phoneValueClickView;

  private View smsValueClickView;

  private View skypeValueClickView;

  public MainInfoPresenter_ViewBinding(final MainInfoPresenter target, View source) {
    this.target = target;

    // Reused for each tappable view: it is first found as a plain View and then cast to the field
    // type, so one object carries both the field value and the listener.
    View view;
    // findRequiredView fails if the id is missing under source, and the description string names
    // the field and method that needed it.
    view = Utils.findRequiredView(source, R.id.main_info_show_image, "field '_showImage' and method 'onShowNameClick'");
    // castView fails if the found view is not an ImageView, so a view of the wrong type never
    // reaches the field.
    target._showImage = Utils.castView(view, R.id.main_info_show_image, "field '_showImage'", ImageView.class);
    showImageClickView = view;
    // ButterKnife's debouncing listener ignores clicks that arrive before it re-enables itself
    // after a handled click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The image and the show name both call onShowNameClick, so either one opens the show
        // page.
        target.onShowNameClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_info_show_name, "field '_showName' and method 'onShowNameClick'");
    target._showName = Utils.castView(view, R.id.main_info_show_name, "field '_showName'", TextView.class);
    showNameClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShowNameClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_info_author_name, "field '_authorName' and method 'onAuthorNameClick'");
    target._authorName = Utils.castView(view, R.id.main_info_author_name, "field '_authorName'", TextView.class);
    authorNameClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAuthorNameClick();
      }
    });
    // The description has no click handler, so it is found and cast in one step and is not kept
    // for unbind.
    target._description = Utils.findRequiredViewAsType(source, R.id.main_info_description, "field '_description'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_promo_button, "field '_promoButton' and method 'onPromoButtonClick'");
    target._promoButton = Utils.castView(view, R.id.main_info_promo_button, "field '_promoButton'", Button.class);
    promoButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // castParam casts the clicked view to Button to match the handler's parameter, and the
        // method names and argument positions passed to it appear in the error if the cast fails.
        target.onPromoButtonClick(Utils.castParam(clicked, "doClick", 0, "onPromoButtonClick", 0, Button.class));
      }
    });
    // Labels are found the same way as the description; only the value view beside each one gets a
    // listener.
    target._contactEmailLabel = Utils.findRequiredViewAsType(source, R.id.main_info_email_label, "field '_contactEmailLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_email_value, "field '_contactEmailValue' and method 'onContactEmailClick'");
    target._contactEmailValue = Utils.castView(view, R.id.main_info_email_value, "field '_contactEmailValue'", TextView.class);
    emailValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactEmailClick();
      }
    });
    target._contactFacebookLabel = Utils.findRequiredViewAsType(source, R.id.main_info_facebook_label, "field '_contactFacebookLabel'", TextView.class);
    // Each contact value listener calls a handler that takes no arguments, so the clicked view
    // itself is not passed on.
    view = Utils.findRequiredView(source, R.id.main_info_facebook_value, "field '_contactFacebookValue' and method 'onContactFacebookClick'");
    target._contactFacebookValue = Utils.castView(view, R.id.main_info_facebook_value, "field '_contactFacebookValue'", TextView.class);
    facebookValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactFacebookClick();
      }
    });
    target._contactTwitterLabel = Utils.findRequiredViewAsType(source, R.id.main_info_twitter_label, "field '_contactTwitterLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_twitter_value, "field '_contactTwitterValue' and method 'onContactTwitterClick'");
    target._contactTwitterValue = Utils.castView(view, R.id.main_info_twitter_value, "field '_contactTwitterValue'", TextView.class);
    twitterValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactTwitterClick();
      }
    });
    target._contactWebLabel = Utils.findRequiredViewAsType(source, R.id.main_info_web_label, "field '_contactWebLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_web_value, "field '_contactWebValue' and method 'onContactWebClick'");
    target._contactWebValue = Utils.castView(view, R.id.main_info_web_value, "field '_contactWebValue'", TextView.class);
    webValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactWebClick();
      }
    });
    target._contactPhoneLabel = Utils.findRequiredViewAsType(source, R.id.main_info_phone_label, "field '_contactPhoneLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_phone_value, "field '_contactPhoneValue' and method 'onContactPhoneClick'");
    target._contactPhoneValue = Utils.castView(view, R.id.main_info_phone_value, "field '_contactPhoneValue'", TextView.class);
    phoneValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactPhoneClick();
      }
    });
    target._contactSmsLabel = Utils.findRequiredViewAsType(source, R.id.main_info_sms_label, "field '_contactSmsLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_sms_value, "field '_contactSmsValue' and method 'onContactSmsClick'");
    target._contactSmsValue = Utils.castView(view, R.id.main_info_sms_value, "field '_contactSmsValue'", TextView.class);
    smsValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactSmsClick();
      }
    });
    target._contactSkypeLabel = Utils.findRequiredViewAsType(source, R.id.main_info_skype_label, "field '_contactSkypeLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.main_info_skype_value, "field '_contactSkypeValue' and method 'onContactSkypeClick'");
    target._contactSkypeValue = Utils.castView(view, R.id.main_info_skype_value, "field '_contactSkypeValue'", TextView.class);
    skypeValueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContactSkypeClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local lets this.target be cleared first, so a second unbind sees null and
    // throws IllegalStateException instead of clearing again.
    MainInfoPresenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields leaves the presenter holding no references to this view tree.
    target._showImage = null;
    target._showName = null;
    target._authorName = null;
    target._description = null;
    target._promoButton = null;
    target._contactEmailLabel = null;
    target._contactEmailValue = null;
    target._contactFacebookLabel = null;
    target._contactFacebookValue = null;
    target._contactTwitterLabel = null;
    target._contactTwitterValue = null;
    target._contactWebLabel = null;
    target._contactWebValue = null;
    target._contactPhoneLabel = null;
    target._contactPhoneValue = null;
    target._contactSmsLabel = null;
    target._contactSmsValue = null;
    target._contactSkypeLabel = null;
    target._contactSkypeValue = null;

    // The listeners capture target, so removing them also removes the views' link back to the
    // presenter; each stored view is then dropped here too.
    showImageClickView.setOnClickListener(null);
    showImageClickView = null;
    showNameClickView.setOnClickListener(null);
    showNameClickView = null;
    authorNameClickView.setOnClickListener(null);
    authorNameClickView = null;
    promoButtonClickView.setOnClickListener(null);
    promoButtonClickView = null;
    emailValueClickView.setOnClickListener(null);
    emailValueClickView = null;
    facebookValueClickView.setOnClickListener(null);
    facebookValueClickView = null;
    twitterValueClickView.setOnClickListener(null);
    twitterValueClickView = null;
    webValueClickView.setOnClickListener(null);
    webValueClickView = null;
    phoneValueClickView.setOnClickListener(null);
    phoneValueClickView = null;
    smsValueClickView.setOnClickListener(null);
    smsValueClickView = null;
    skypeValueClickView.setOnClickListener(null);
    skypeValueClickView = null;
  }
}
