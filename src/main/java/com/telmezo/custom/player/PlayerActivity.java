/*
 * Player screen: onCreate sets the activity_player layout, injects _bus and _dataManager, binds
 * the toolbar and shows it as an action bar with an up arrow and an empty title. Its presenter
 * joins a PlayerCarouselPresenter, given the support fragment manager, and a
 * PlayerControlsPresenter in one CompositeArrayPresenter.
 */
package com.telmezo.custom.player;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.CompositeArrayPresenter;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;

public class PlayerActivity extends BaseActivity {

    @Inject EventBus _bus;
    @Inject DataManager _dataManager;
    @BindView(R.id.player_toolbar) Toolbar _toolbar;

    @Override
    protected String _getAnalyticsScreenName() {
        return "/player";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Application.injector().inject(this);
        // Binding must follow setContentView, because the toolbar is looked up in the inflated
        // layout, and must come before _prepareToolbar, which uses it.
        ButterKnife.bind(this);

        _prepareToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Presenter onCreatePresenter() {
        return new CompositeArrayPresenter(
            new PlayerCarouselPresenter(getSupportFragmentManager()),
            new PlayerControlsPresenter()
        );
    }

    private void _prepareToolbar() {
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }
}
