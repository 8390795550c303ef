/*
 * Hosts the main screen: it inflates the layout, injects its dependencies, binds the toolbar and
 * hands the rest to MainPresenter. While alive it listens on the event bus for DataManager state
 * changes and leaves for the expired screen once the state reads EXPIRED. On every resume it opens
 * the latest-terms prompt when TosManager asks for it. The subscription made in onCreate is
 * disposed in onDestroy.
 */
package com.telmezo.custom.main;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.DataManagerStateChangeEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.tos.TosManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

public class MainActivity extends BaseActivity {

  /**
   * Binded views.
   */
  @BindView(R.id.main_toolbar) Toolbar _toolbar;

  /**
   * Injected dependencies.
   */
  @Inject EventBus _bus;
  @Inject DataManager _dataManager;
  @Inject TosManager _tosManager;

  /**
   * Locals.
   */
  private Disposable _subscription;

  @Override
  protected String _getAnalyticsScreenName() {
    // Fixed screen name reported for analytics of this screen.
    return "/";
  }

  @Override
  @CallSuper
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Hydrate view
    setContentView(R.layout.activity_main);
    // Runs before the bus subscription below, which needs _bus injected.
    Application.injector().inject(this);
    // Fills _toolbar, which setSupportActionBar needs to be non-null.
    ButterKnife.bind(this);

    // Initialize ActionBar
    setSupportActionBar(_toolbar);

    // Subscribe to DataManager state change queue
    _subscription = _bus
        .queue(AppEventQueues.DATAMANAGER_STATE_CHANGE)
        .observeOn(RxSchedulers.mainThread())
        .subscribe(
            new HandleDataManagerStateChange()
        );
  }

  @Override
  @CallSuper
  protected void onDestroy() {
    // Disposing before super.onDestroy stops bus events from reaching _onStateChange on a
    // finishing activity; the null reset makes a repeat call harmless.
    if (_subscription != null) {
      _subscription.dispose();
      _subscription = null;
    }

    super.onDestroy();
  }

  @Override
  @CallSuper
  protected void onResume() {
    super.onResume();

    // Check whether we should prompt the accept latest TOS dialog at the moment
    if (_tosManager.shouldPromptAcceptLatestTos()) {
      // Checked on every resume, not only on create, so the prompt returns each time the user
      // comes back while TosManager still asks for it.
      NavigationHelper.openAcceptLatestTos(this);
    }
  }

  @Override
  protected Presenter onCreatePresenter() {
    return new MainPresenter();
  }

  /**
   * Runs on the main thread through observeOn, so the navigation in _onStateChange happens on the
   * UI thread; the event itself is ignored and the state is read from DataManager instead.
   */
  private class HandleDataManagerStateChange extends DefaultConsumer<DataManagerStateChangeEvent> {
    @Override
    protected void _accept(final DataManagerStateChangeEvent event) {
      _onStateChange();
    }
  }

  /**
   * DataManager state just changed. Adjust the UI as necessary.
   */
  private void _onStateChange() {
    // Only EXPIRED causes a reaction; finish() removes this activity so back does not return to
    // it.
    if (_dataManager.getState() == DataManager.State.EXPIRED) {
      NavigationHelper.openExpired(this);
      finish();
    }
  }
}
