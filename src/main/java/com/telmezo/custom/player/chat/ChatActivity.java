/*
 * Hosts the chat screen for one episode, decoded from the launching intent's "episode" JSON extra.
 * Its presenter is a CompositeArrayPresenter built from a ChatMessagesPresenter, which also
 * receives the DataManager, and a ChatFormPresenter that share the same episode. onCreate sets the
 * layout, binds views and gives the toolbar a title and an up arrow that acts as back. The
 * analytics screen name it returns is "/player/chat".
 */
package com.telmezo.custom.player.chat;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.CompositeArrayPresenter;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.Episode;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.util.JsonUtil;

import javax.inject.Inject;

public class ChatActivity extends BaseActivity {

    @Inject
    DataManager _dataManager;

    @BindView(R.id.chat_toolbar)
    Toolbar _toolbar;

    public ChatActivity() {
        // Injection happens in the constructor, so _dataManager is already set by the time
        // onCreatePresenter passes it to the messages presenter.
        Application.injector().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_chat);

        // View injection with Butterknife
        ButterKnife.bind(this);

        // Must follow ButterKnife.bind, which fills _toolbar.
        _prepareToolbar();
    }

    private void _prepareToolbar() {
        // Setup toolbar
        setSupportActionBar(_toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.chat_toolbar_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Presenter onCreatePresenter() {
        Bundle extras = getIntent().getExtras();
        Episode episode = JsonUtil.safeJsonDecode(extras.getString("episode"), EpisodeJsonParser.DECODER);

        return new CompositeArrayPresenter(
                new ChatMessagesPresenter(episode, _dataManager),
                new ChatFormPresenter(episode)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow and is handled like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String _getAnalyticsScreenName() {
        return "/player/chat";
    }
}
