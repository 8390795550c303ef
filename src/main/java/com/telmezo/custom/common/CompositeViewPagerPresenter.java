/*
 * Subclasses supply the pager view, its adapter (built from the activity's support fragment
 * manager), an optional tab bar and the child presenters. onViewCreated wires these together each
 * time a view is created. Only after that does it let the parent class dispatch to the children,
 * so every child already sees a pager that has its adapter and tabs.
 */
package com.telmezo.custom.common;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.prod.app_52443.R;

/**
 * A CompositeArrayPresenter of the child presenters from _createPresenters() that also sets up a
 * view pager and its tab bar before the children's views are created.
 */
public abstract class CompositeViewPagerPresenter extends CompositeArrayPresenter {

    /**
     * Both fields are reassigned on every onViewCreated and are package-private, so other classes
     * in this package can read them.
     */
    ViewPager                   _viewPager;
    TabLayout                   _tabBar;

    @Override
    public void onViewCreated(final BaseActivity activity, final View view, final Bundle savedInstanceState) {
        _viewPager = _getViewPager(view);
        _viewPager.setAdapter(_getViewPagerAdapter(activity.getSupportFragmentManager()));

        _tabBar = _getTabBar(view);

        // A null tab bar is allowed: the pager still works, it just has no tabs or tab colours.
        if (_tabBar != null) {
            _tabBar.setTabTextColors(
                    ContextCompat.getColor(activity, R.color.tab_text_normal),
                    ContextCompat.getColor(activity, R.color.tab_text_selected)
            );

            // setupWithViewPager builds its tabs from the pager's adapter, so the adapter must
            // already be set above.
            _tabBar.setupWithViewPager(_viewPager);
        }

        // The children are notified last so that the pager and tabs are configured before their
        // views are set up.
        super.onViewCreated(activity, view, savedInstanceState);
    }

    @Override
    protected abstract Presenter[] _createPresenters();

    protected abstract ViewPager _getViewPager(View view);
    protected abstract PagerAdapter _getViewPagerAdapter(FragmentManager fm);

    /**
     * May return null when the layout has no tab bar.
     */
    protected abstract TabLayout _getTabBar(View view);

}
