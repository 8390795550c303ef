/*
 * Shows a terms-of-service acceptance screen that the user cannot leave with the back button and
 * that closes itself only in response to bus events. onCreate injects dependencies, binds the
 * toolbar and subscribes three handlers, all delivered on the main thread. They finish the
 * activity when the logged user no longer has a pending terms URL, when the auth state becomes
 * LOGOUT, or when the data manager state becomes EXPIRED. The options menu offers logout and a
 * help email. The help request joins the same disposable as the subscriptions, so onDestroy ends
 * everything together.
 */
package com.telmezo.custom.tos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.DataManagerStateChangeEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.LoggedUserUpdatedEvent;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Accept TOS update activity.
 */
public class AcceptTosUpdateActivity extends BaseActivity {

    /**
     * Filled by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.tos_toolbar) Toolbar _toolbar;

    // Injector
    @Inject EventBus _bus;
    @Inject UserManager _userManager;
    @Inject DataManager _dataManager;
    @Inject CustomAppSupportManager _supportManager;

    // Internals
    private CompositeDisposable _busSubscription;


    // Methods
    @Override
    protected Presenter onCreatePresenter() {
        return new AcceptTosUpdatePresenter();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before the bus subscriptions below, which read _bus.
        Application.injector().inject(this);

        setContentView(R.layout.tos_activity);
        // Binding must follow setContentView so the toolbar view exists, and must come before
        // setSupportActionBar, which would otherwise receive null.
        ButterKnife.bind(this);

        // Setup toolbar
        setSupportActionBar(_toolbar);
        // With no up arrow, neither the toolbar nor the back key offers a way off this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Handle events
        _busSubscription = new CompositeDisposable(
                _bus.queue(EventQueues.LOGGED_USER_UPDATE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleLoggedUserUpdate()),

                _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleAuthStateChange()),

                _bus.queue(AppEventQueues.DATAMANAGER_STATE_CHANGE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleDataManagerStateChange())
        );
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onDestroy() {
        // Disposing the composite ends all three queue subscriptions, and a help request still
        // building its email, at once. Setting the field to null makes a repeated call a no-op.
        if(_busSubscription != null) {
            _busSubscription.dispose();
            _busSubscription = null;
        }

        super.onDestroy();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accept_terms, menu);

        // Logout is offered only while a user is logged in, and its visibility is fixed when the
        // menu is created.
        menu.findItem(R.id.action_logout).setVisible(_userManager.isUserLogged());
        // Help is shown only when an application is loaded and it defines a help email; if either
        // is null, the item is hidden.
        menu.findItem(R.id.action_help).setVisible(_dataManager.getApplication() != null && _dataManager.getApplication().getHelpEmail() != null);

        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_logout:
                // The activity is not finished here; it closes once a LOGOUT auth event reaches
                // HandleAuthStateChange.
                _userManager.logout();
                return true;

            case R.id.action_help:
                // The email intent is built on the io scheduler, and the chooser is started on the
                // main thread, unless the screen is destroyed first.
                _busSubscription.add(_supportManager
                    .createSupportEmailIntent()
                        .subscribeOn(RxSchedulers.io())
                        .observeOn(RxSchedulers.mainThread())
                    .subscribeWith(new DefaultObserver<Intent>() {
                        @Override
                        protected void _onNext(Intent intent) {
                            // A chooser lets the user pick an email app, titled from the
                            // support_title string resource.
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.support_title)));
                        }
                    }));

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String _getAnalyticsScreenName() {
        // Path reported as this screen's analytics name.
        return "/accept-terms";
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onBackPressed() {
        // Empty to disable it
    }


    // Inner classes
    private class HandleLoggedUserUpdate extends DefaultConsumer<LoggedUserUpdatedEvent> {

        /**
         * @inheritDoc
         */
        @Override
        protected void _accept(LoggedUserUpdatedEvent event) {
            // Finish activity once the latest TOS is accepted (marked by a null acceptLatestTosUrl)
            if(event.getUser().getAcceptLatestTosUrl() == null) {
                // Runs on the main thread because of observeOn; any non-null URL leaves the screen
                // open.
                finish();
            }
        }
    }

    private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent> {

        /**
         * @inheritDoc
         */
        @Override
        protected void _accept(AuthStateChangeEvent event) {
            // Only LOGOUT closes the screen; other auth states leave it open.
            if(event.getState() == AuthStateChangeEvent.State.LOGOUT) {
                finish();
            }
        }
    }

    private class HandleDataManagerStateChange extends DefaultConsumer<DataManagerStateChangeEvent> {

        /**
         * @inheritDoc
         */
        @Override
        protected void _accept(DataManagerStateChangeEvent event) {
            DataManager.State dataManagerState = event.getState();

            // Only EXPIRED closes the screen; any other data manager state is ignored.
            if(dataManagerState == DataManager.State.EXPIRED) {
                finish();
            }
        }
    }
}
