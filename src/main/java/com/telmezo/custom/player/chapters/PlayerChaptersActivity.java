/*
 * Hosts the chapter list screen. The episode arrives as JSON in the launching intent's "episode"
 * extra and is handed to a PlayerChaptersPresenter. onCreate sets the layout, binds views and
 * gives the toolbar a title and an up arrow that acts as back. The analytics screen name it
 * returns is "/player/chapters".
 */
package com.telmezo.custom.player.chapters;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.Episode;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.util.JsonUtil;

public class PlayerChaptersActivity extends BaseActivity {

    @BindView(R.id.chapters_toolbar)
    Toolbar _toolbar;

    @Override
    protected Presenter onCreatePresenter() {
        Bundle extras = getIntent().getExtras();
        // The extra holds the episode serialized as JSON and is decoded with the episode parser's
        // decoder.
        Episode episode = JsonUtil.safeJsonDecode(extras.getString("episode"), EpisodeJsonParser.DECODER);

        return new PlayerChaptersPresenter(episode);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_chapters);

        // View injection with Butterknife
        ButterKnife.bind(this);

        // Must run after ButterKnife.bind, because it reads the bound _toolbar field.
        _prepareToolbar();
    }

    private void _prepareToolbar() {

        // Setup toolbar
        setSupportActionBar(_toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.chapters_toolbar_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in _prepareToolbar arrives as android.R.id.home and behaves like
        // the back button. Returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String _getAnalyticsScreenName() {
        return "/player/chapters";
    }
}
