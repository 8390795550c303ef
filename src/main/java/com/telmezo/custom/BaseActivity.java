/*
 * Base for the app's activities. Each instance injects itself from the global component, forwards
 * lifecycle, menu and result calls to an optional presenter, and recolours itself when user
 * application data changes. ensureLogin runs a login round trip through AuthActivity, holding one
 * pending id and payload that survive recreation through the saved bundle. If the layout has a
 * refresh view, a pull refreshes every bound Refreshable at once. If it has a mini-player slot, a
 * fragment there is added or removed as playback state changes. A subclass's setContentView
 * triggers onContentChanged, which finds these views.
 */
package com.telmezo.custom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telmezo.custom.analytics.AnalyticsScreenTracker;
import com.telmezo.custom.analytics.GoogleAnalyticsManager;
import com.telmezo.custom.auth.AuthActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.Refreshable;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.miniplayer.MiniPlayerFragment;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.util.ActivityUtil;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.User;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements Presenter.PresenterListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseActivity.class);

    // Keys for Bundle
    private static final String STATE_LOGIN_PAYLOAD_KEY = BaseActivity.class.getCanonicalName() + ".pending_login_request_payload";
    /**
     * Both bundle keys carry this class's canonical name as a prefix, keeping them apart from
     * other keys saved in the same bundle.
     */
    private static final String STATE_LOGIN_REQUEST_KEY = BaseActivity.class.getCanonicalName() + ".pending_login_request_id";

    // Keys reserved for activity result
    private static final int REQUEST_LOGIN = ActivityUtil.nextRequestCode();

    private RefreshListener _refreshListener;
    private SwipeRefreshLayout _swipeToRefesh;
    /**
     * Sources refreshed on each pull; filled by bindRefresh and drained by unbindRefresh.
     */
    private List<Refreshable> _refreshables;
    private Disposable _refreshStatusSubscription;
    /**
     * -1 while no login is pending; set by ensureLogin, restored from the saved bundle, and reset
     * once the login result arrives.
     */
    private int _pendingLoginRequestId;
    private Bundle _pendingLoginRequestPayload;
    private AnalyticsScreenTracker _analyticsTracker;
    private Disposable _subscription;
    /**
     * True between onResume and onPause; the mini player slides in or out only while this is set.
     */
    private boolean _resumed;
    private View _miniPlayerContainer;
    /**
     * Fragment currently in the mini-player slot, or null when hidden; _showMiniPlayer and
     * _hideMiniPlayer decide what to do by testing it.
     */
    private Fragment _miniPlayerFragment;
    private Disposable _miniPlayerSubscription;
    private Presenter _presenter;
    /**
     * Kept from onCreate so that onContentChanged can pass it to the presenter's onViewCreated.
     */
    private Bundle _savedInstanceState;

    @Inject UserManager _userManager;
    @Inject public DataManager _dataManager;
    @Inject EventBus _bus;
    @Inject GoogleAnalyticsManager _analyticsManager;
    @Inject PlaybackManager _playbackManager;

    public boolean isTablet() {
        // Read from a resource boolean, so the value can differ between resource configurations.
        return getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the activity volume control to be mapped to the media stream
        // This will allow the proper stream to be controlled when we're
        // outside of an app that is already playing back audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle dependency injection
        Application
                .injector()
                .inject(this);

        // Set orientation based on if it is a tablet or not
        if (!isTablet()) {
            // Phones are locked to portrait; on tablets the orientation is left as it is.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Init
        _savedInstanceState = savedInstanceState;
        _refreshables = new LinkedList<>();
        // Created here so that the listener exists when onContentChanged attaches it to the
        // refresh view.
        _refreshListener = new RefreshListener();

        if (_getAnalyticsScreenName() != null) {
            _analyticsTracker = new AnalyticsScreenTracker(_analyticsManager, _getAnalyticsScreenName(), true);
        }

        // Init presenter
        _presenter = onCreatePresenter();

        // onCreatePresenter returns null by default, in which case every presenter call in this
        // class is skipped.
        if (_presenter != null) {
            _presenter.setUserVisibleHint(true); // Activities are always visible, when they're created
            _presenter.setListener(this);
            _presenter.onCreate(this, savedInstanceState);
        }

        // Read saved instance state, to restore the pending login action (if any)
        if (savedInstanceState == null) {
            // There's no saved state, so we just initialize the pending values
            _pendingLoginRequestId = -1;
            _pendingLoginRequestPayload = null;
        } else {
            // Restore saved data
            _pendingLoginRequestId = savedInstanceState.getInt(STATE_LOGIN_REQUEST_KEY, -1);
            // A bundle without these keys, because no login was pending when it was saved, yields
            // -1 and null.
            _pendingLoginRequestPayload = savedInstanceState.getBundle(STATE_LOGIN_PAYLOAD_KEY);
        }

        // Theme updates are delivered on the main thread because they touch the window and views;
        // the handle is disposed in onDestroy.
        _subscription = new CompositeDisposable(_bus
                .queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleUserApplicationDataUpdated()));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Find swipe to refresh
        _swipeToRefesh = findViewById(R.id.refresh);

        // Layouts without a view whose id is refresh get no pull-to-refresh.
        if(_swipeToRefesh != null) {
            _swipeToRefesh.setOnRefreshListener(_refreshListener);
        }

        //
        // Mini player
        //
        _miniPlayerContainer = findViewById(R.id.mini_player);

        if (_miniPlayerContainer != null) {
            // A fragment already in the slot, such as one restored after recreation, is adopted so
            // that _showMiniPlayer won't add a second one.
            _miniPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.mini_player);

            // Initial visibility follows the current playback state, without animation; later
            // changes arrive through the subscription below.
            if (_playbackManager.getState() == PlaybackManager.State.NONE) {
                _hideMiniPlayer();
            } else {
                _showMiniPlayer(false);
            }

            // Register for internal events
            _miniPlayerSubscription = new CompositeDisposable(_bus
                    .queue(EventQueues.PLAYBACK_STATE_CHANGE)
                    .observeOn(RxSchedulers.mainThread())
                    .subscribe(new HandlePlaybackStateChange()));
        }

        if (_presenter != null) {
            // The presenter gets the content root only after the refresh view and mini player are
            // set up.
            _presenter.onViewCreated(this, findViewById(android.R.id.content), _savedInstanceState);
        }

        // Update theme
        _updateTheme();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only positive ids are saved, so an id of 0 or below is dropped and comes back as -1. For
        // example, ensureLogin(3, payload) followed by a rotation restores id 3 with its payload.
        if (_pendingLoginRequestId > 0) {
            // Be careful, since we will persist the bundle. So if you want to carry big objects
            // it is better to persist it elsewhere (e.g. PlaybackPersistencyManager)
            outState.putInt(STATE_LOGIN_REQUEST_KEY, _pendingLoginRequestId);
            outState.putBundle(STATE_LOGIN_PAYLOAD_KEY, _pendingLoginRequestPayload);
        }

        if (_presenter != null) {
            _presenter.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (_presenter != null) _presenter.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _resumed = true;

        if (_presenter != null) _presenter.onResume();
        if (_analyticsTracker != null) _analyticsTracker.onResume();
    }

    @Override
    protected void onPause() {
        // _resumed is cleared first so that mini-player changes during pause are not animated; the
        // tracker and presenter pause before super, the reverse of onResume.
        _resumed = false;

        if (_analyticsTracker != null) _analyticsTracker.onPause();
        if (_presenter != null) _presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (_presenter != null) _presenter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bus subscriptions are disposed first so that no event handler runs while the activity is
        // being torn down.
        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }

        if(_miniPlayerSubscription != null) {
            _miniPlayerSubscription.dispose();
            _miniPlayerSubscription = null;
        }

        if(_presenter != null) {
            // The listener is detached before onDestroy so that the presenter can no longer call
            // onPresenterFinish on this activity.
            _presenter.onDestroyView(this);
            _presenter.setListener(null);
            _presenter.onDestroy();
            _presenter = null;
        }

        if(_swipeToRefesh != null) {
            _swipeToRefesh.setOnRefreshListener(null);
        }

        _refreshListener = null;

        // Disposing an in-flight refresh stops CompleteRefreshAction from running after destroy.
        if(_refreshStatusSubscription != null) {
            _refreshStatusSubscription.dispose();
            _refreshStatusSubscription = null;
        }

        _analyticsTracker = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (_presenter != null) {
            _presenter.onCreateOptionsMenu(menu);
        }

        // Always true, so the menu is shown even when no presenter adds items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter gets the first chance at the item; super handles it only when the
        // presenter declines it or there is no presenter.
        if (_presenter != null) {
            if (_presenter.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        // Login results are consumed here and never reach the presenter's onActivityResult; every
        // other request code is forwarded.
        if (request == REQUEST_LOGIN) {
            // Result code 2 means the user completed login
            if (response != 2) {
                // User cancelled login
                onEnsureLoginResult(_pendingLoginRequestId, _pendingLoginRequestPayload, false, null);
            } else {
                // User completed login
                onEnsureLoginResult(_pendingLoginRequestId, _pendingLoginRequestPayload, true, _userManager.getLoggedUser());
            }

            // Reset
            _pendingLoginRequestId = -1;
            _pendingLoginRequestPayload = null;
        } else {
            if (_presenter != null) {
                _presenter.onActivityResult(request, response, data);
            }
        }
    }

    protected boolean _isResumed() {
        return _resumed;
    }

    /**
     * The default null turns screen tracking off; subclasses return a screen name to turn it on.
     */
    protected String _getAnalyticsScreenName() {
        return null;
    }

    private void _showMiniPlayer(boolean animate) {
        // Does nothing without a slot in the layout or when a fragment is already shown, so
        // repeated playing events don't stack fragments. commitAllowingStateLoss keeps an event
        // arriving after onSaveInstanceState from throwing.
        if (_miniPlayerContainer == null || _miniPlayerFragment != null) {
            return;
        }

        // Initialize mini player fragment
        _miniPlayerFragment = new MiniPlayerFragment();

        // Add the fragment to the view
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The slide animation is used only when the caller asks for it and the activity is
        // resumed.
        if (animate && _isResumed()) {
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        }

        transaction
                .replace(R.id.mini_player, _miniPlayerFragment)
                .commitAllowingStateLoss();
    }

    private void _hideMiniPlayer() {
        if (_miniPlayerContainer == null || _miniPlayerFragment == null) {
            return;
        }

        // Remove the fragment from the view
        getSupportFragmentManager()
                .beginTransaction()
                .remove(_miniPlayerFragment)
                .commitAllowingStateLoss();

        // Clearing the field lets the next _showMiniPlayer create a fresh fragment.
        _miniPlayerFragment = null;
    }

    private void _updateTheme() {
        // Colours come from the user application held by _dataManager; this runs once the layout
        // is set and again on each data-update event.
        UserApplication application = _dataManager.getApplication();

        ViewUtil.applyColor(this, application, getWindow());

        if(_swipeToRefesh != null) {
            ViewUtil.applyColor(this, application, _swipeToRefesh);
        }
    }

    /**
     * Subclasses override this to supply a presenter.
     */
    protected Presenter onCreatePresenter() {
        return null;
    }

    @Override
    public void onPresenterFinish() {
        finish();
    }

    public void bindRefresh(Refreshable refreshable) {
        // Duplicates are allowed and would be refreshed twice; unbindRefresh removes one
        // occurrence per call.
        _refreshables.add(refreshable);
    }

    public void unbindRefresh(Refreshable refreshable) {
        _refreshables.remove(refreshable);
    }

    protected RefreshListener getRefreshlistener() {
        return _refreshListener;
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        // Hides the keyboard only when an input method is taking text and some view has focus,
        // since that view's window token is needed.
        if (inputManager.isAcceptingText() && view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void ensureLogin(int requestId, Bundle payload) {
        // A null payload becomes an empty Bundle, so every result callback gets a non-null
        // payload.
        if(payload == null) {
            payload = new Bundle();
        }

        // Check if user is logged
        User loggedUser = _userManager.getLoggedUser();

        // A signed-in user gets the result at once, without leaving this activity.
        if (loggedUser != null) {
            onEnsureLoginResult(requestId, payload, true, loggedUser);
            return;
        }

        // User is not logged, let's start the authentication flow
        Intent intent = new Intent(this, AuthActivity.class);
        // Only one request is held: a second call before the result arrives replaces the first.
        // For example, ensureLogin(7, null) while signed out, followed by AuthActivity returning
        // result 2, ends in onEnsureLoginResult(7, emptyBundle, true, loggedUser).
        _pendingLoginRequestId = requestId;
        _pendingLoginRequestPayload = payload;

        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * The presenter is told first, then each BaseFragment held directly by this activity's
     * fragment manager; fragments nested inside other fragments are not visited.
     */
    protected void onEnsureLoginResult(int requestId, Bundle payload, boolean authenticated, User user) {
        if(_presenter != null) {
            _presenter.onEnsureLoginResult(requestId, payload, authenticated, user);
        }

        // Traverse child fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if(fragments == null) {
            return;
        }

        for (Fragment fragment: fragments) {
            if(fragment instanceof BaseFragment) {
                ((BaseFragment)fragment).onEnsureLoginResult(requestId, payload, authenticated, user);
            }
        }
    }

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // With nothing bound, the spinner is stopped here, since no completion would ever
            // arrive to stop it.
            if(_refreshables.size() == 0) {
                _swipeToRefesh.setRefreshing(false); // Cancel it immediately
                return;
            }

            List<Observable<?>> observables = new LinkedList<>();

            for (Refreshable refreshable : _refreshables) {
                // Each source's error becomes an empty completion, so one failed refresh can't cut
                // the merge short; the merge completes once every source has completed.
                observables.add(refreshable
                        .refresh()
                        .onErrorResumeNext(Observable.empty()));
            }

            // The handle is kept so that onDestroy can dispose a refresh still in flight.
            _refreshStatusSubscription = (Disposable) Observable
                    .merge(observables)
                    .observeOn(RxSchedulers.mainThread())
                    .subscribeWith(new CompleteRefreshAction());

        }
    }

    /**
     * Runs on the main thread after every bound refresh has finished, whether each one succeeded
     * or failed.
     */
    private class CompleteRefreshAction extends DefaultObserver {
        @Override
        protected void _onCompleted() {
            // Dispose subscription
            _refreshStatusSubscription.dispose();
            _refreshStatusSubscription = null;

            // Invoke callbacks
            for (Refreshable refreshable : _refreshables) {
                // Each callback is guarded, so one that throws doesn't skip the rest or leave the
                // spinner running.
                try {
                    refreshable.onRefreshCompleted();
                } catch (Exception e) {
                    LOGGER.error("Exception thrown during onRefreshCompleted on " + refreshable + ": " + e.getMessage());
                }
            }

            // Turn off the refresh progress
            if (_swipeToRefesh != null) {
                _swipeToRefesh.setRefreshing(false);
            }
        }
    }

    private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {
        @Override
        protected void _accept(UserApplicationDataUpdatedEvent event) {
            _updateTheme();
        }
    }

    /**
     * Live state changes animate the mini player in, unlike the initial check in onContentChanged;
     * showing it twice or hiding it twice changes nothing.
     */
    private class HandlePlaybackStateChange extends DefaultConsumer<PlaybackStateChangeEvent> {
        @Override
        protected void _accept(PlaybackStateChangeEvent event) {
            // Update mini player visibility
            if (event.getState() == PlaybackManager.State.NONE) {
                _hideMiniPlayer();
            } else {
                _showMiniPlayer(true);
            }
        }
    }
}
