/*
 * Fetches episodes from the API and passes every parsed episode, single or paged, through the same
 * step: upsert it into the Episodes table, read the row back for the logged-in user and copy that
 * user's liked and played state onto the object. The single-episode calls share _getEpisode and
 * differ only in route and URL parameters; chapters skip that step, and mapEpisodeActions runs
 * only the read and merge for an episode already in hand.
 */
package com.telmezo.data.repositories;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.api.ApiResponsePagerParser;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.Episodes;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.parsers.EpisodeChapterJsonParser;
import com.telmezo.data.parsers.EpisodeJsonParser;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Episodes from the API, kept in the Episodes table and completed with the logged user's local
 * state (liked, played, last position).
 */
public class EpisodeRepository {

    private final DatabaseManager _database;
    private final ApiClient _api;
    private final UserManager _userManager;

    /**
     * Stores each episode of a page and merges the local state into it.
     */
    public final Function<ApiPager<Episode>, ApiPager<Episode>> MAP_EPISODE_PAGER = new Function<ApiPager<Episode>, ApiPager<Episode>>() {
        @Override
        public ApiPager<Episode> apply(ApiPager<Episode> pager) throws Exception {
            for (Episode episode : pager.getItems()) {
                _storeAndMerge(episode);
            }
            return pager;
        }
    };

    private final Function<Episode, Episode> MAP_EPISODE = new Function<Episode, Episode>() {
        @Override
        public Episode apply(Episode episode) throws Exception {
            return _storeAndMerge(episode);
        }
    };

    public EpisodeRepository(DatabaseManager database, ApiClient api, UserManager userManager) {
        _database = database;
        _api = api;
        _userManager = userManager;
    }

    public Observable<Episode> getEpisode(int episodeId) {
        return _getEpisode("episode", ObjectUtil.mapStrings("episode_id", episodeId));
    }

    public Observable<Episode> getEpisode(String userUri, String slug) {
        return _getEpisode("episode_permalink", ObjectUtil.mapStrings("user_permalink", userUri, "episode_permalink", slug));
    }

    /**
     * Same route as getEpisode(int), with an extra export parameter asking for the segments.
     */
    public Observable<Episode> getEpisodeWithSegments(int episodeId) {
        return _getEpisode("episode", ObjectUtil.mapStrings("episode_id", episodeId, "export", "episode_segments"));
    }

    public Observable<ApiPager<EpisodeChapter>> getEpisodeChapters(int episodeId) {
        return _api.request(new ApiClient.RequestBuilder<ApiPager<EpisodeChapter>>()
                .get()
                .route("episode_chapters")
                .urlParams(ObjectUtil.mapStrings("episode_id", episodeId))
                .parser(new ApiResponsePagerParser<EpisodeChapter>(EpisodeChapterJsonParser.DECODER)));
    }

    /**
     * The same episode with the logged user's local state.
     */
    public Observable<Episode> mapEpisodeActions(final Episode episode) {
        // fromCallable defers the database read until subscription, so it runs on whatever
        // scheduler the subscriber chooses.
        return Observable.fromCallable(new Callable<Episode>() {
            @Override
            public Episode call() {
                return _merge(episode, _database.getTable(Episodes.class).getEpisode(_userManager.getLoggedUserId(), episode.getEpisodeId()));
            }
        });
    }

    private Observable<Episode> _getEpisode(String route, Map<String, String> params) {
        return _api.request(new ApiClient.RequestBuilder<Episode>()
                .get()
                .route(route)
                .urlParams(params)
                .parser(new ApiResponseEntityParser<Episode>(EpisodeJsonParser.DECODER, "episode")))
            .map(MAP_EPISODE);
    }

    private Episode _storeAndMerge(Episode episode) throws Exception {
        Episodes episodes = _database.getTable(Episodes.class);
        // The upsert runs before the lookup, so the read sees the episode as just stored; the
        // lookup is keyed by the logged user's id.
        episodes.upsert(episode);
        return _merge(episode, episodes.getEpisode(_userManager.getLoggedUserId(), episode.getEpisodeId()));
    }

    /**
     * Copies what the database holds for the user; what it lacks is left as given.
     */
    private static Episode _merge(Episode episode, Episode stored) {
        // Each field is copied only when the stored value is non-null: with a stored likedAt of
        // null and a playedAt set, the API's likedAt stays while the played time and position are
        // replaced.
        if (stored != null && stored.getLikedAt() != null) {
            episode.setLikedAt(stored.getLikedAt());
        }
        if (stored != null && stored.getPlayedAt() != null) {
            // The last position is taken only together with playedAt, never on its own.
            episode.setPlayedAt(stored.getPlayedAt()).setPlayedLastPosition(stored.getPlayedLastPosition());
        }
        return episode;
    }
}
