/*
 * Shows two hint texts built from HTML string resources and a button that opens the radio app for
 * the current show, and listens on the bus for data manager state changes. When a change leaves
 * DataManager READY, it opens the main screen and finishes. The bus subscription lives from
 * onCreate until onDestroy.
 */
package com.telmezo.custom.expired;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.DataManagerStateChangeEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

public class ExpiredActivity extends BaseActivity {

    //---------------------------------------------
    // Properties
    //---------------------------------------------

    @Inject EventBus _bus;
    @Inject CustomAppConfig _config;
    @Inject DataManager _dataManager;

    /**
     * Kept so onDestroy can dispose it, which stops state events from reaching a destroyed
     * activity.
     */
    private Disposable _subscription;

    @BindView(R.id.expired_listener_hint) TextView _listenerHint;
    @BindView(R.id.expired_owner_hint)    TextView _ownerrHint;

    //---------------------------------------------
    // Lifecycle
    //---------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expired);

        // Injection and view binding must both come before _hydrate, which writes to the bound
        // text views.
        Application.injector().inject(this);
        ButterKnife.bind(this);

        _hydrate();

        // Subscribe to data manager state changes
        _subscription = _bus
            .queue(AppEventQueues.DATAMANAGER_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleDataManagerStateChange())
        ;
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy; setting the field to null makes a repeated call a
        // no-op.
        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }
        super.onDestroy();
    }

    //---------------------------------------------
    // Private methods
    //---------------------------------------------

    private void _hydrate() {
        // Html.fromHtml turns the markup in the string resources into styled text.
        _listenerHint.setText(Html.fromHtml(getResources().getString(
            R.string.expired_listener_hint
        )));

        _ownerrHint.setText(Html.fromHtml(getResources().getString(
            R.string.expired_owner_hint
        )));
    }

    //---------------------------------------------
    // UI callbacks
    //---------------------------------------------

    @OnClick(R.id.expired_get_button)
    void onGetRadioClick() {
        // Passes the current show, which is null if DataManager has not loaded any data.
        NavigationHelper.openTelmezoRadioApp(this, _config, _dataManager.getShow());
    }

    //---------------------------------------------
    // Rx callbacks
    //---------------------------------------------

    private void _onStateChange() {
        // Reads the state from DataManager rather than from the event and acts only on READY;
        // EXPIRED, ERROR and the others leave this screen open.
        if(_dataManager.getState() != DataManager.State.READY) return;

        NavigationHelper.openMain(this);
        finish();
    }

    //---------------------------------------------
    // Rx observers
    //---------------------------------------------

    private class HandleDataManagerStateChange extends DefaultConsumer<DataManagerStateChangeEvent> {
        @Override
        protected void _accept(DataManagerStateChangeEvent event) {
            _onStateChange();
        }
    }

}
