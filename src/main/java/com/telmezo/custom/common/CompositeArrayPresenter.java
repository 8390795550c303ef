/*
 * Lets one host drive a group of presenters as if they were one. The constructor's array is kept
 * until onCreate, which replaces it with whatever _createPresenters() returns, then creates each
 * child and makes the composite its listener. Every later callback loops over that array in index
 * order. onDestroy detaches the listeners again. The two menu callbacks combine the children's
 * answers into one boolean for the host.
 */
package com.telmezo.custom.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.data.models.User;

/**
 * Forwards every lifecycle, menu and result callback to the child presenters: set-up calls run the
 * parent first, then the children in order; onDestroyView, onPause and onStop run the children
 * first. A child finishing finishes the composite.
 */
public class CompositeArrayPresenter extends Presenter implements Presenter.PresenterListener {

    /**
     * With no constructor arguments this is an empty array, so every loop below does nothing and
     * only the parent's own hooks run.
     */
    private Presenter[] _presenters;

    public CompositeArrayPresenter(Presenter... presenters) {
        _presenters = presenters;
    }

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // Runs after super.onCreate, so getActivity() is already set when an override builds the
        // children.
        _presenters = _createPresenters();

        for (Presenter presenter : _presenters) {
            presenter.onCreate(activity, savedInstanceState);
            // The listener is set only after the child's onCreate, so a finish() the child calls
            // during its own onCreate finds no listener from the composite and is dropped.
            presenter.setListener(this);
        }
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);

        for (Presenter presenter : _presenters) {
            presenter.onViewCreated(activity, view, savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(BaseActivity activity, Bundle outState) {
        super.onSaveInstanceState(activity, outState);

        for (Presenter presenter : _presenters) {
            presenter.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        for (Presenter presenter : _presenters) {
            presenter.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        for (Presenter presenter : _presenters) {
            presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        for (Presenter presenter : _presenters) {
            presenter.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        for (Presenter presenter : _presenters) {
            presenter.onStop();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        for (Presenter presenter : _presenters) {
            presenter.onDestroyView(activity);
        }

        super.onDestroyView(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (Presenter presenter : _presenters) {
            presenter.onDestroy();
            // After this, a late finish() from the child no longer reaches the composite.
            presenter.setListener(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean override = super.onCreateOptionsMenu(menu);

        for (Presenter presenter : _presenters) {
            // The child's call comes before the ||, so short-circuiting never skips a child and
            // every one adds its items. Parent false and children true, false gives true.
            override = presenter.onCreateOptionsMenu(menu) || override;
        }

        return override;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first handler to return true stops the search, so later children never see that
        // item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        for (Presenter presenter : _presenters) {
            if (presenter.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (Presenter presenter : _presenters) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onEnsureLoginResult(int requestCode, Bundle payload, boolean isLogged, User user) {
        super.onEnsureLoginResult(requestCode, payload, isLogged, user);

        for (Presenter presenter : _presenters) {
            presenter.onEnsureLoginResult(requestCode, payload, isLogged, user);
        }
    }

    @Override
    public void onPresenterFinish() {
        // Presenter.finish() passes this on to the composite's own listener, so a child's request
        // climbs through nested composites.
        finish();
    }

    /**
     * The children, made in onCreate: by default the constructor's.
     */
    protected Presenter[] _createPresenters() {
        // An override's result replaces the field, so the constructor's presenters get no
        // callbacks unless they are returned here.
        return _presenters;
    }
}
