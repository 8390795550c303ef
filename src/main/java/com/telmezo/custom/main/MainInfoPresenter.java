/*
 * Fills the show information screen (image, title, author, description and seven contact rows)
 * from the show held by _dataManager, and routes taps to in-app pages or outside apps through
 * NavigationHelper. onCreate injects the dependencies, then onViewCreated binds the views, caches
 * the show in _show, colors and underlines the views and fills them. A bus subscription made there
 * repeats the theming and filling each time a user application data update arrives, swapping in
 * the show carried by the event, and onDestroyView disposes of it. _show is the state that the
 * fill and click handlers share, and it may be null.
 */
package com.telmezo.custom.main;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.models.Show;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.StringUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class MainInfoPresenter extends Presenter {

	/**
	 * Filled by the injector in onCreate, so these are null before that call.
	 */
	@Inject EventBus _bus;
	@Inject CustomAppConfig _config;
	@Inject DataManager _dataManager;
	@Inject ImageLoader _imageLoader;

    /**
     * Bound by ButterKnife.bind in onViewCreated, so they must not be touched before then.
     */
    @BindView(R.id.main_info_show_image) ImageView _showImage;
    @BindView(R.id.main_info_show_name) TextView _showName;
    @BindView(R.id.main_info_author_name) TextView _authorName;
    @BindView(R.id.main_info_description) TextView _description;
    @BindView(R.id.main_info_promo_button) Button _promoButton;

    /**
     * Each contact has a label and a value view, which _hydrateContact shows or hides together;
     * only the value views get a click handler, the application color and an underline.
     */
    @BindView(R.id.main_info_email_label) TextView _contactEmailLabel;
    @BindView(R.id.main_info_email_value) TextView _contactEmailValue;
    @BindView(R.id.main_info_facebook_label) TextView _contactFacebookLabel;
    @BindView(R.id.main_info_facebook_value) TextView _contactFacebookValue;
    @BindView(R.id.main_info_twitter_label) TextView _contactTwitterLabel;
    @BindView(R.id.main_info_twitter_value) TextView _contactTwitterValue;
    @BindView(R.id.main_info_web_label) TextView _contactWebLabel;
    @BindView(R.id.main_info_web_value) TextView _contactWebValue;
    @BindView(R.id.main_info_phone_label) TextView _contactPhoneLabel;
    @BindView(R.id.main_info_phone_value) TextView _contactPhoneValue;
    @BindView(R.id.main_info_sms_label) TextView _contactSmsLabel;
    @BindView(R.id.main_info_sms_value) TextView _contactSmsValue;
    @BindView(R.id.main_info_skype_label) TextView _contactSkypeLabel;
    @BindView(R.id.main_info_skype_value) TextView _contactSkypeValue;

    /**
     * The show last put into the view, taken from _dataManager at view creation or from the latest
     * update event; it is null when there is none, which _hydrateView checks field by field.
     */
    private Show _show;

    /**
     * Kept so onDestroyView can end the subscription; null before onViewCreated and after
     * onDestroyView.
     */
    private Disposable _busSubscription;

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Injection comes first because onViewCreated reads _dataManager, _imageLoader and _bus.
        Application.injector().inject(this);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);
        // Binding must come before the theme and fill calls below, since both write to the bound
        // views.
        ButterKnife.bind(this, view);

        // Cache the current show
        _show = _dataManager.getShow();

        // Initialize view
        _updateTheme();
        // Theme first, then content; the update handler runs both again in the same order, and
        // observeOn moves those events to the main thread because the handler writes to views.
        _hydrateView();

        // Subscribe to bus events
        _busSubscription = new CompositeDisposable(
            _bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleUserApplicationDataUpdated())
        );
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        // The null check and reset let a repeat call, or a call with no prior onViewCreated, pass
        // without disposing twice.
        if (_busSubscription != null) {
            _busSubscription.dispose();
            _busSubscription = null;
        }

        super.onDestroyView(activity);
    }

    /**
     * Handle button click events
     */

    @OnClick(R.id.main_info_promo_button)
    void onPromoButtonClick(Button button) {
        // With no show cached there is no show page to open.
        if (_show == null) {
            return;
        }

        // A show id of 123 gives "/show/123"; unlike the show name tap, this call passes the
        // explicit flags false and true to openTelmezoUrl.
        String path = "/show/" + _show.getShowId();
        NavigationHelper.openTelmezoUrl(getActivity(), _config, path, false, true);
    }

    /**
     * Update theme looking at the theme properties
     */
    private void _updateTheme() {
        // The color comes from the application in _dataManager, not from _show, so theming still
        // applies when no show is cached.
        UserApplication app = _dataManager.getApplication();

        // Apply the application color to the button and the links
        ViewUtil.applyColor(getActivity(), app, _promoButton);
        ViewUtil.applyColor(getActivity(), app, _contactEmailValue);
        ViewUtil.applyColor(getActivity(), app, _contactFacebookValue);
        ViewUtil.applyColor(getActivity(), app, _contactTwitterValue);
        ViewUtil.applyColor(getActivity(), app, _contactWebValue);
        ViewUtil.applyColor(getActivity(), app, _contactSmsValue);
        ViewUtil.applyColor(getActivity(), app, _contactPhoneValue);
        ViewUtil.applyColor(getActivity(), app, _contactSkypeValue);
        ViewUtil.applyLinksColor(getActivity(), app, _description);

        // Underline contact links
        _contactEmailValue.setPaintFlags(_contactEmailValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // OR-ing the current paint flags with the underline bit keeps any other flags already set,
        // and repeating it on each update leaves the flags unchanged.
        _contactFacebookValue.setPaintFlags(_contactFacebookValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _contactTwitterValue.setPaintFlags(_contactTwitterValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _contactWebValue.setPaintFlags(_contactWebValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _contactSmsValue.setPaintFlags(_contactSmsValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _contactSkypeValue.setPaintFlags(_contactSkypeValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _contactPhoneValue.setPaintFlags(_contactPhoneValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Hydrate the view using the current show saved locally
     */
    private void _hydrateView() {
        // Each value falls back to null when no show is cached, so the views are cleared rather
        // than left showing an earlier show.
        String showImageUrl = _show != null ? _show.getImageOriginalUrl() : null;
        String showName = _show != null ? _show.getTitle() : null;
        // The author is checked on its own because a show may have none, in which case the author
        // line is cleared.
        String authorName = (_show != null && _show.getAuthor() != null ? _show.getAuthor().getFullname() : null);

        // Update images
        _imageLoader.loadThumbnail(getActivity(), showImageUrl, _showImage);

        // Update names
        _showName.setText(showName);
        // The author name is passed as the format argument of the show_author string.
        _authorName.setText(authorName != null ? getResources().getString(R.string.show_author, authorName) : null);

        // Update description
        _description.setText(_show != null ? _show.getDescription() : null);

        // Update contacts
        _hydrateContact(_contactEmailLabel, _contactEmailValue, _show != null ? _show.getEmail() : null);
        _hydrateContact(_contactFacebookLabel, _contactFacebookValue, _show != null ? _show.getFacebookUrl() : null);
        // The row shows the Twitter name with an "@" prefix, so "news" is displayed as "@news",
        // while the click handler passes the bare name.
        _hydrateContact(_contactTwitterLabel, _contactTwitterValue, _show != null && _show.getTwitterName() != null ? "@" + _show.getTwitterName() : null);
        _hydrateContact(_contactWebLabel, _contactWebValue, _show != null ? _show.getWebsiteUrl() : null);
        _hydrateContact(_contactSmsLabel, _contactSmsValue, _show != null ? _show.getSmsNumber() : null);
        _hydrateContact(_contactPhoneLabel, _contactPhoneValue, _show != null ? _show.getTelephoneNumber() : null);
        _hydrateContact(_contactSkypeLabel, _contactSkypeValue, _show != null ? _show.getSkypeName() : null);
    }

    /**
     * Update a contact label and value hiding the view if the data is empty
     */
    private void _hydrateContact(TextView labelView, TextView valueView, String value) {
        // When StringUtil.isEmpty reports the value as empty, both views become GONE, so the row
        // takes no space in the layout, and the value text is cleared.
        boolean hasValue = !StringUtil.isEmpty(value);

        labelView.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        valueView.setVisibility(hasValue ? View.VISIBLE : View.GONE);

        valueView.setText(hasValue ? value : null);
    }

    /**
     * Handle show name click
     */
    @OnClick({R.id.main_info_show_image, R.id.main_info_show_name})
    void onShowNameClick() {
        // With no show cached there is no show page to open.
        if (_show == null) {
            return;
        }

        // The show id gives a path like "/show/123", opened with the default flags of
        // openTelmezoUrl.
        String path = "/show/" + _show.getShowId();
        NavigationHelper.openTelmezoUrl(getActivity(), _config, path);
    }

    /**
     * Handle author name click
     */
    @OnClick(R.id.main_info_author_name)
    void onAuthorNameClick() {
        // With no show cached there is no author page to open.
        if (_show == null) {
            return;
        }

        // An author id of 42 gives "/user/42".
        String path = "/user/" + _show.getAuthorId();
        NavigationHelper.openTelmezoUrl(getActivity(), _config, path);
    }

    /**
     * Handle contact email click
     */
    @OnClick(R.id.main_info_email_value)
    void onContactEmailClick() {
        // The address is read from _show at tap time, not from the text shown in the view.
        NavigationHelper.openMail(getActivity(), _show.getEmail());
    }

    /**
     * Handle contact facebook click
     */
    @OnClick(R.id.main_info_facebook_value)
    void onContactFacebookClick() {
        NavigationHelper.openUrl(getActivity(), _show.getFacebookUrl());
    }

    /**
     * Handle contact twitter click
     */
    @OnClick(R.id.main_info_twitter_value)
    void onContactTwitterClick() {
        // Passes the bare Twitter name, without the "@" added for display.
        NavigationHelper.openTwitterUserPage(getActivity(), _show.getTwitterName());
    }

    /**
     * Handle contact web click
     */
    @OnClick(R.id.main_info_web_value)
    void onContactWebClick() {
        NavigationHelper.openUrl(getActivity(), _show.getWebsiteUrl());
    }

    /**
     * Handle contact phone click
     */
    @OnClick(R.id.main_info_phone_value)
    void onContactPhoneClick() {
        NavigationHelper.openTelephoneCall(getActivity(), _show.getTelephoneNumber());
    }

    /**
     * Handle contact SMS click
     */
    @OnClick(R.id.main_info_sms_value)
    void onContactSmsClick() {
        NavigationHelper.openTelephoneSms(getActivity(), _show.getSmsNumber());
    }

    /**
     * Handle contact Skype click
     */
    @OnClick(R.id.main_info_skype_value)
    void onContactSkypeClick() {
        NavigationHelper.openSkypeCall(getActivity(), _show.getSkypeName());
    }

    /**
     * Bus events
     */

    private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {

        /**
         * This runs on the main thread because of observeOn, so it may write to the views
         * directly; _show is replaced before the fill so that the fill reads the new show, and the
         * theme is taken again from _dataManager, not from the event.
         */
        @Override
        protected void _accept(UserApplicationDataUpdatedEvent event) {
            // Update cached show
            _show = event.getData().getShow();

            // Update theme
            _updateTheme();

            // Update view
            _hydrateView();
        }

    }

}
