/*
 * Builds the main screen as a composite presenter made of one header presenter and a two-tab
 * pager. The tabs come from main_tabbar and the pages from main_pager, which ShowPagerAdapter
 * fills. Dependencies are injected in the constructor.
 */
package com.telmezo.custom.main;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import javax.inject.Inject;

import com.telmezo.custom.Application;
import com.telmezo.custom.common.CompositeViewPagerPresenter;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.viewpager.FragmentStatePagerAdapter;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;

public class MainPresenter extends CompositeViewPagerPresenter {

	@Inject EventBus _bus;

	public MainPresenter() {
		super();
		Application.injector().inject(this);
	}

	@Override
	protected Presenter[] _createPresenters() {
		// The header is the only child presenter.
		return new Presenter[] {
			new MainHeaderPresenter()
		};
	}

	@Override
	protected ViewPager _getViewPager(View view) {
		return view.findViewById(R.id.main_pager);
	}

	@Override
	protected TabLayout _getTabBar(View view) {
		return view.findViewById(R.id.main_tabbar);
	}

	@Override
    protected PagerAdapter _getViewPagerAdapter(FragmentManager fragmentManager) {
        return new ShowPagerAdapter(fragmentManager);
    }


    /**
     * Show view pagers
     */

    public class ShowPagerAdapter extends FragmentStatePagerAdapter {

        public ShowPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: episodes at position 0 and info at position 1.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as a stable item id, so the ids are 0 and 1.
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the info title, which matches createFragment.
            if(position == 0) return getResources().getString(R.string.main_tab_episodes);
            else return getResources().getString(R.string.main_tab_info);
        }

        @Override
        public Fragment createFragment(int position) {
            if(position == 0) return new MainEpisodesFragment();
            else return new MainInfoFragment();
        }

        @Override
        public void reuseFragment(int position, Fragment fragment) {}
    }
}
