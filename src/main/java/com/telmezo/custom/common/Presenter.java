package com.telmezo.custom.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.data.models.User;

/**
 * Screen logic hosted by a BaseActivity, a BaseFragment or a composite presenter, which forward
 * their lifecycle here. Every hook is a no-op by default; overrides call super first in the
 * set-up hooks and last in the tear-down ones.
 */
public abstract class Presenter {

    public interface PresenterListener {
        void onPresenterFinish();
    }

    private BaseActivity _activity;
    private PresenterListener _listener;
    private boolean _started;
    private boolean _resumed;

    public void setListener(PresenterListener listener) {
        _listener = listener;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {}

    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        _activity = activity;
    }

    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {}

    public void onSaveInstanceState(BaseActivity activity, Bundle outState) {}

    public void onStart() {
        _started = true;
    }

    public void onResume() {
        _resumed = true;
    }

    public void onPause() {
        _resumed = false;
    }

    public void onStop() {
        _started = false;
    }

    public void onDestroyView(BaseActivity activity) {}

    public void onDestroy() {}

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onEnsureLoginResult(int requestCode, Bundle payload, boolean isLogged, User user) {}

    public void updateUI() {}

    public BaseActivity getActivity() {
        return _activity;
    }

    public Resources getResources() {
        return _activity.getResources();
    }

    public boolean isTablet() {
        return _activity.isTablet();
    }

    public boolean isStarted() {
        return _started;
    }

    public boolean isResumed() {
        return _resumed;
    }

    /**
     * Runs onEnsureLoginResult(requestId, payload, ...) once the user is logged in (at once if
     * already) or the login was abandoned. The payload may be null.
     */
    public void ensureLogin(int requestId, Bundle payload) {
        _activity.ensureLogin(requestId, payload);
    }

    /**
     * Asks the host to finish (nothing happens once the host detached its listener).
     */
    public void finish() {
        if (_listener != null) {
            _listener.onPresenterFinish();
        }
    }
}
