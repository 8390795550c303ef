/*
 * Drives the main screen's collapsing header, toolbar, tabs and options menu. After the first
 * global layout it themes the views and builds a ViewTransition from the measured header and
 * toolbar heights. It then fills the title and cover from the show and application cached from
 * DataManager, and subscribes to application-data and auth events that re-theme, re-fill or
 * rebuild the menu. The menu shows login or logout by login state, refresh to the show's author,
 * and help only when a help email is set. Transition state is saved to and restored from the
 * instance Bundle.
 */
package com.telmezo.custom.main;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.dialog.DialogBuilder;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.custom.transition.ViewLayoutMutation;
import com.telmezo.custom.transition.ViewMutationNoop;
import com.telmezo.custom.transition.ViewPropertyMutation;
import com.telmezo.custom.transition.ViewTransition;
import com.telmezo.custom.transition.ViewTransitionInterceptor;
import com.telmezo.custom.util.ActivityUtil;
import com.telmezo.custom.view.TouchInterceptionFrameLayout;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.api.ApiClient;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.Show;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;

import javax.inject.Inject;

public class MainHeaderPresenter extends Presenter {

  /**
   * Binded views.
   */
  @BindView(R.id.main_container) TouchInterceptionFrameLayout _container;
  @BindView(R.id.main_header) View _header;
  @BindView(R.id.main_data) View _headerData;
  @BindView(R.id.main_toolbar) Toolbar _toolbar;
  @BindView(R.id.main_tabbar) TabLayout _tabbar;
  @BindView(R.id.main_data_title) TextView _title;
  @BindView(R.id.main_header_background_image) ImageView _backgroundImage;
  @BindView(R.id.main_pager) ViewPager _viewPager;

  /**
   * Injected dependencies.
   */
  @Inject EventBus _bus;
  @Inject ApiClient _api;
  @Inject CustomAppConfig _appConfig;
  @Inject CustomAppSupportManager _supportManager;
  @Inject ImageLoader _imageLoader;
  @Inject DataManager _dataManager;
  @Inject UserManager _userManager;

  /**
   * Locals.
   */
  private Show _show;
  /**
   * Cached from DataManager at view creation and replaced on each application-data update; both
   * this and _show may be null, which the hydrate and menu code allow for.
   */
  private UserApplication _app;
  /**
   * Null until the first layout, which is why the save and theme calls check it.
   */
  private ViewTransition _transition;
  /**
   * Created at first layout and disposed in onDestroyView; the help action adds its email request
   * here so the request is dropped with the view.
   */
  private CompositeDisposable _subscription;

  public MainHeaderPresenter() {
    Application.injector().inject(this);
  }

  @Override
  public void onViewCreated(@NonNull final BaseActivity activity,
                            @NonNull final View v,
                            @Nullable final Bundle savedInstanceState) {

    // Views are bound before the base onViewCreated runs, so the fields are already set during
    // that call.
    ButterKnife.bind(this, v);

    super.onViewCreated(activity, v, savedInstanceState);

    // Pre-load Show and Application
    _show = _dataManager.getShow();
    _app = _dataManager.getApplication();

    // Run first layout later to ensure all views dimension are resolved
    v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself on its first call so setup runs once; before that callback
        // the header and toolbar may still report height 0, which would collapse every transition
        // range.
        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Run first layout
        _onViewFirstLayout(v, savedInstanceState);
      }
    });
  }

  /**
   * Order matters: theming first finds _transition null and skips its refresh, the transition is
   * then built from measured sizes, hydration fills text and image, and subscriptions come last so
   * no event arrives before the views and transition are ready.
   */
  @SuppressWarnings("ConstantConditions")
  private void _onViewFirstLayout(final View v, @Nullable final Bundle savedInstanceState) {

    // Adjust visual aspect based on configured theme
    _updateTheme();

    // Bind view transitions
    _initTransition(savedInstanceState);

    // Hydrate view
    _hydrateView();

    // Subscribe to events
    _subscription = new CompositeDisposable(
        _bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleUserApplicationDataUpdated()),
        _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAuthStateChanged())
    );
  }

  @Override
  public void onDestroyView(@NonNull final BaseActivity activity) {

    // Unsubscribe to events
    if (_subscription != null) {
      // Disposing also cancels any help-email request still pending.
      _subscription.dispose();
      _subscription = null;
    }

    super.onDestroyView(activity);
  }

  @Override
  public void onSaveInstanceState(@NonNull final BaseActivity activity,
                                  @NonNull final Bundle outState) {
    super.onSaveInstanceState(activity, outState);

    // Update saved instance state
    if (_transition != null) {
      // Read back by onRestoreInstanceState in _initTransition, so the transition state survives
      // recreation.
      _transition.onSaveInstanceState(outState);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu; this adds items to the action bar if it is present.
    getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);

    // Login
    MenuItem menuLogin = menu.findItem(R.id.action_login);

    // Login and logout are mutually exclusive by isUserLogged.
    menuLogin.setVisible(! _userManager.isUserLogged());

    // Logout
    MenuItem menuLogout = menu.findItem(R.id.action_logout);

    menuLogout.setVisible(_userManager.isUserLogged());

    // Refresh
    MenuItem menuRefresh = menu.findItem(R.id.action_refresh);

    // Outside beta and dev builds display the refresh button
    // only to the logged author of the show
    if (Arrays.asList("beta", "dev").contains("prod")) {
      menuRefresh.setVisible(true);
    }
    else {
      // Needs a logged user whose id equals the show author's id; a null show or author hides the
      // item.
      menuRefresh.setVisible(
          _userManager.isUserLogged() &&
          (_show != null && _show.getAuthor() != null && _userManager.getLoggedUserId() == _show.getAuthor().getUserId()));
    }


    // Help
    MenuItem menuHelp = menu.findItem(R.id.action_help);

    // Help is shown only when an application is loaded and it has a help email.
    menuHelp.setVisible(!(_app == null || _app.getHelpEmail() == null));

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle menu actions
    switch (item.getItemId()) {

      // Login
      case R.id.action_login:
        // Each login attempt gets a fresh request code from ActivityUtil.
        ensureLogin(ActivityUtil.nextRequestCode(), null);
        return true;

      // Logout
      case R.id.action_logout:
        // Logout runs only after the user confirms; a LOGOUT event on the bus then rebuilds the
        // menu through HandleAuthStateChanged.
        DialogBuilder.confirmation(
            getActivity(),
            _dataManager.getApplication(),
            getResources().getString(R.string.action_logout_confirm_title),
            getResources().getString(R.string.action_logout_confirm_yes),
            new DialogBuilder.ConfirmationDialogListener() {
              @Override
              public void onYes() {
                _userManager.logout();
              }
            }
        );
        return true;

      //  Refresh
      case R.id.action_refresh:
        _dataManager.sync(true);
        return true;

      // Help
      case R.id.action_help:

        // Generate the email intent (dropped if the view is destroyed first)
        _subscription.add(_supportManager.createSupportEmailIntent()
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribeWith(new DefaultObserver<Intent>() {
              @Override
              protected void _onNext(Intent intent) {
                // The intent is built on the io scheduler, then started on the main thread inside
                // a chooser titled with support_title.
                getActivity().startActivity(
                    Intent.createChooser(
                        intent,
                        getResources().getString(R.string.support_title)
                    )
                );
              }
            }));

        return true;

      // Share
      case R.id.action_share:
        NavigationHelper.shareShow(getActivity(), _appConfig, _show);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private class HandleAuthStateChanged extends DefaultConsumer<AuthStateChangeEvent> {
    @Override
    protected void _accept(final AuthStateChangeEvent event) {

      // Refresh the menu on change
      if (event.getState() == AuthStateChangeEvent.State.AUTH_SUCCESS ||
          event.getState() == AuthStateChangeEvent.State.LOGOUT) {

        // Only AUTH_SUCCESS and LOGOUT rebuild the menu; other auth states are ignored.
        getActivity().invalidateOptionsMenu();
      }
    }
  }

  private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {
    @Override
    protected void _accept(final UserApplicationDataUpdatedEvent event) {
      // Replaces the cached show and application with the event's data before re-theming and
      // re-filling from them.
      _show = event.getData().getShow();
      _app = event.getData().getApplication();

      _updateTheme();
      _hydrateView();

      // Refresh menu in order to re-check for logged user permissions.
      getActivity().invalidateOptionsMenu();
    }
  }

  private void _hydrateView() {
    _toolbar.setTitle(_show != null ? _show.getTitle() : null);
    _title.setText(_show != null ? _show.getTitle() : null);

    _imageLoader.loadFullwidth(
        getActivity(),
        _app != null ? _app.getCoverUrl() : null,
        _backgroundImage
    );
  }

  private void _updateTheme() {
    // Reads the application from DataManager directly rather than the cached _app.
    UserApplication app = _dataManager.getApplication();

    ViewUtil.applyColor(getActivity(), app, _headerData);
    ViewUtil.applyColor(getActivity(), app, _tabbar);
    ViewUtil.applyColor(getActivity(), app, _toolbar);

    if (_transition != null) {
      // Lets the transition pick up the new colours; skipped on the first call because _transition
      // is still null then.
      _transition.refresh();
    }
  }

  private void _initTransition(final Bundle savedInstanceState) {
    final Resources res = getResources();
    // Measured heights, only meaningful after layout.
    final int toolbarHeight = _toolbar.getHeight();
    final int headerHeight = _header.getHeight();

    // With header 200 and toolbar 56 px, the layout mutation spans 0 to 144 and moves topMargin
    // from 0 to -144; toolbar background alpha goes 0 to 255 over 88 to 144; title colour and
    // elevation change over 130 to 144, since 56 / 4 = 14. Tablets skip the two toolbar mutations
    // and pre-Lollipop devices skip elevation.
    _transition =
      new ViewTransition(
        new ViewLayoutMutation(0, headerHeight - toolbarHeight, 0f, -headerHeight + toolbarHeight, _header, "topMargin"),
        isTablet() ?
            new ViewMutationNoop() :
            new ViewPropertyMutation(headerHeight - toolbarHeight * 2, headerHeight - toolbarHeight,
                            0, 255, _toolbar.getBackground().mutate(), "alpha"),
        isTablet() ?
            new ViewMutationNoop() :
            new ViewPropertyMutation(headerHeight - toolbarHeight - toolbarHeight / 4, headerHeight - toolbarHeight,
            res.getColor(R.color.material_white_opacity_0), res.getColor(R.color.material_white_opacity_87), _toolbar, "titleTextColor",
            new ArgbEvaluator()),
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new ViewMutationNoop() :
            new ViewPropertyMutation(headerHeight - toolbarHeight - toolbarHeight / 4, headerHeight - toolbarHeight,
                res.getDimensionPixelSize(R.dimen.toolbar_elevation),  0, _toolbar, "elevation")
      ).onRestoreInstanceState(savedInstanceState);

    // Set scroll interception listener
    _container.setScrollInterceptionListener(new ViewTransitionInterceptor(_transition, _container, _viewPager));
  }
}
