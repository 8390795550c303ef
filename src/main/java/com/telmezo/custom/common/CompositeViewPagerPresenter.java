package com.telmezo.custom.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.User;

/**
 * Forwards every lifecycle, menu and result callback to the child presenters from
 * _createPresenters(). Setup calls run the parent first, then the children in array order.
 * Teardown calls (onDestroyView, onPause, onStop) run the children first, then the parent.
 */
public abstract class CompositeViewPagerPresenter extends Presenter implements Presenter.PresenterListener {

    private Presenter []        _presenters;

    ViewPager                   _viewPager;
    TabLayout                   _tabBar;

    @Override
    public void onCreate(final BaseActivity activity, final Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        _presenters = _createPresenters();

        // The array is built once per onCreate. Every later callback iterates it, so
        // _createPresenters() must not return null.
        for (final Presenter _presenter : _presenters) {
            _presenter.onCreate(activity, savedInstanceState);
            // Becoming each child's listener means a child finishing finishes this whole
            // presenter, via onPresenterFinish().
            _presenter.setListener(this);
        }
    }

    @Override
    public void onViewCreated(final BaseActivity activity, final View view, final Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);

        _viewPager = _getViewPager(view);
        // The adapter must be set before setupWithViewPager(), because the tab bar builds its tabs
        // from the pager's current adapter.
        _viewPager.setAdapter(_getViewPagerAdapter(activity.getSupportFragmentManager()));

        _tabBar = _getTabBar(view);

        // The tab bar is optional: a null from _getTabBar() leaves the pager working without tabs.
        if (_tabBar != null) {
            _tabBar.setTabTextColors(
                    ContextCompat.getColor(activity, R.color.tab_text_normal),
                    ContextCompat.getColor(activity, R.color.tab_text_selected)
            );

            _tabBar.setupWithViewPager(_viewPager);
        }

        // Children receive onViewCreated only after the pager and tabs exist, so they can rely on
        // them.
        for (final Presenter _presenter : _presenters) {
            _presenter.onViewCreated(activity, view, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView(final BaseActivity activity) {
        for (final Presenter _presenter : _presenters) {
            _presenter.onDestroyView(activity);
        }

        super.onDestroyView(activity);
    }

    @Override
    public void onDestroy() {
        // Unlike the other teardown calls, the parent is destroyed before the children, and their
        // listener is cleared last.
        super.onDestroy();

        for (final Presenter _presenter : _presenters) {
            _presenter.onDestroy();
            _presenter.setListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(final BaseActivity activity, final Bundle outState) {
        super.onSaveInstanceState(activity, outState);

        for (final Presenter _presenter : _presenters) {
            _presenter.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean override = super.onCreateOptionsMenu(menu);

        for (final Presenter _presenter : _presenters) {
            // The child call comes first so short-circuiting never skips a child. Every child adds
            // its items, and the result is true if any returned true.
            override = _presenter.onCreateOptionsMenu(menu) || override;
        }

        return override;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The first presenter to handle the item wins: the parent, then the children in array
        // order.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        for (final Presenter _presenter : _presenters) {
            if (_presenter.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        for (final Presenter _presenter : _presenters) {
            _presenter.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        for (final Presenter _presenter : _presenters) {
            _presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        for (final Presenter _presenter : _presenters) {
            _presenter.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        for (final Presenter _presenter : _presenters) {
            _presenter.onStop();
        }

        super.onStop();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (final Presenter _presenter : _presenters) {
            _presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onEnsureLoginResult(final int requestCode, final Bundle pendingAction, final boolean isLogged, final User user) {
        super.onEnsureLoginResult(requestCode, pendingAction, isLogged, user);

        for (final Presenter _presenter : _presenters) {
            _presenter.onEnsureLoginResult(requestCode, pendingAction, isLogged, user);
        }
    }

    @Override
    public void onPresenterFinish() {
        finish();
    }

    protected abstract Presenter[] _createPresenters();

    protected abstract ViewPager _getViewPager(View view);
    protected abstract PagerAdapter _getViewPagerAdapter(FragmentManager fm);

    protected abstract TabLayout _getTabBar(View view);

}
