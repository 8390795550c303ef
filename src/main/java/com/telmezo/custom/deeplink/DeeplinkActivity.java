/*
 * Handles the URI of the launching intent. It first checks that the URI belongs to the app, by the
 * app's custom scheme or the host of the configured web base URL, then maps the path to an episode
 * lookup and opens the player. Two path forms are recognised: /user/{user}/{slug} and
 * /episode/{id}. A null URI, a foreign or unsupported URI, or a failed lookup ends in
 * _finishWithFallback, which opens the main screen only when this activity is the task root. A
 * loaded episode is played only if DataManager already holds a show with the same show id.
 */
package com.telmezo.custom.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telmezo.custom.Application;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.MathUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeeplinkActivity extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeeplinkActivity.class);

    /**
     * find() is used, not matches(), so the form may appear anywhere in the path. For example,
     * /user/abc/ep-1 gives user abc and slug ep-1, and /a/user/x/y/z also matches, with x and y.
     */
    private static final Pattern PATTERN_URI_EPISODE = Pattern.compile("/user/([^/]+)/([^/]+)");
    /**
     * Digits only; /episode/42abc still matches and yields 42.
     */
    private static final Pattern PATTERN_URI_EPISODE_ID = Pattern.compile("/episode/(\\d+)");

    @Inject CustomAppConfig _appConfig;
    @Inject DataManager _dataManager;
    @Inject EpisodeRepository _episodeRepository;
    @Inject PlaybackManager _playbackManager;

    //---------------------------------------------
    // Lifecycle
    //---------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before _processUri, which uses the injected config, repository, data manager
        // and playback manager.
        Application.injector().inject(this);

        _processUri(getIntent() != null ? getIntent().getData() : null);
    }

    //---------------------------------------------
    // Private methods
    //---------------------------------------------

    private boolean _isFromHistory() {
        // True when the activity was relaunched from the recent tasks list; in that case the
        // episode is loaded but playback is not started again.
        return getIntent() != null
            && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Accepts the URI when its scheme equals the app_scheme string or its host equals the host of
     * the configured web base URL.
     */
    private boolean _isTelmezoUri(Uri uri) {
        // Schemes
        if (getResources().getString(R.string.app_scheme).equals(uri.getScheme())) return true;

        // Hosts
        if (Uri.parse(_appConfig.getWwwBaseUrl()).getHost().equals(uri.getHost())) return true;

        return false;
    }

    private void _processUri(Uri uri) {
        if (uri == null) {
            _finishWithFallback();
            return;
        }

        LOGGER.info("Handling deep link: " + uri.toString());

        if (_isTelmezoUri(uri)) {
            _processTelmezoUri(uri);
        } else {
            _finishWithFallback();
        }
    }

    private void _processTelmezoUri(Uri uri) {
        String path = uri.getPath();

        // Can't handle this path
        if (path == null || "".equals(path) || "/".equals(path)) {
            _finishWithFallback();
            return;
        }

        // Episode by slug (/user/{user_uri}/{slug})
        Matcher episodeUrlMatcher = PATTERN_URI_EPISODE.matcher(path);

        // The slug form is tried first, so a path matching both forms is handled as a slug link.
        if (episodeUrlMatcher.find()) {
            String userUri = episodeUrlMatcher.group(1);
            String episodeSlug = episodeUrlMatcher.group(2);

            _playEpisode(userUri, episodeSlug);
            return;
        }

        // Episode by episode id (/episode/{episode_id})
        Matcher episodeIdMatcher = PATTERN_URI_EPISODE_ID.matcher(path);

        if (episodeIdMatcher.find()) {
            // Only a positive parsed id is looked up; a zero or negative result, as with
            // /episode/0, falls back.
            int episodeId = MathUtil.safeParseInt(episodeIdMatcher.group(1));

            if (episodeId > 0) _playEpisode(episodeId);
            else _finishWithFallback();
            return;
        }

        // If the url is unsupported, finish with the fallback
        LOGGER.warn("Unsupported url: " + uri.toString());
        _finishWithFallback();
    }

    private void _finishWithFallback() {
        // If this was the root activity (eg. because the application was
        // closed when the intent was triggered) and the external intent URL
        // can't be handled, then we'll redirect to the main activity
        if (isTaskRoot()) {
            NavigationHelper.openMain(this);
        }

        finish();
    }

    /**
     * Rejects the episode when DataManager has no show yet or the episode belongs to a different
     * show id.
     */
    private boolean _canHandleEpisode(Episode episode) {
        if (_dataManager.getShow() == null) {
            LOGGER.warn("Cannot play episode " + episode.getEpisodeId() + " because app is not yet initialized.");
            return false;
        }

        if (_dataManager.getShow().getShowId() != episode.getShowId()) {
            LOGGER.warn("Cannot play episode " + episode.getEpisodeId() + " because it's from an external show.");
            return false;
        }

        return true;
    }

    /**
     * Both overloads fetch on io, deliver on the main thread and share HandleLoadedEpisode, so id
     * links and slug links end the same way.
     */
    private void _playEpisode(int episodeId){
        _episodeRepository.getEpisode(episodeId)
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleLoadedEpisode());
    }

    private void _playEpisode(String userUri, String slug){
        _episodeRepository.getEpisode(userUri, slug)
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleLoadedEpisode());
    }

    //---------------------------------------------
    // Rx callbacks
    //---------------------------------------------

    private class HandleLoadedEpisode extends DefaultObserver<Episode> {
        /**
         * On success it loads the episode with its show into the player, starts playback unless
         * the activity was relaunched from history, and opens the player. The activity then stays
         * until _onCompleted finishes it.
         */
        @Override protected void _onNext (Episode episode) {
            // Check if the episode can be played
            if (!_canHandleEpisode(episode)) {
                _finishWithFallback();
                return;
            }
            // Tell the PlaybackManager to load the episode
            _playbackManager.load(episode, episode.getShow());

            if (!_isFromHistory())  _playbackManager.play();

            NavigationHelper.openPlayer(DeeplinkActivity.this);
        }
        @Override protected void _onCompleted() { finish(); }
        /**
         * A failed lookup falls back the same way as an unsupported link.
         */
        @Override protected void _onError(Throwable e)  {
            _finishWithFallback();
        }
    }
}
