/*
 * Calls the repositories against the local backend and checks what they return: episodes, users,
 * application data and channel changes become models, episodes and channels are also written to
 * the database, and error statuses come back as HttpError with their codes. The repositories and
 * API client are read from private fields of the app's managers, so they share the app's token and
 * database. The paging test stops the backend halfway to show that channel episodes already stored
 * are read from the database alone.
 */
package com.telmezo.data.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.data.DataRepository;
import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.TestApp;
import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.channel.ChannelRepository;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.Episodes;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.models.Channel;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.models.SyncResult;
import com.telmezo.data.models.User;
import com.telmezo.data.sync.SyncModel;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The repositories read the stand-in's answers into models (keeping episodes and channels in the
 * database) and its error statuses into HttpError.
 */
public class RepositoriesTest extends TestApp {

    private ApiClient _api;
    private UserRepository _users;
    private ChannelRepository _channels;

    @Before
    public void repositories() throws Exception {
        // Private fields read by name, so the repositories are the ones the app itself uses.
        _api = get(playback, "_api");
        _users = get(users, "_repository");
        _channels = get(playback, "_channelRepository");
    }

    @Test
    public void episodesAreReadAndKept() {
        Episode episode = episodes.getEpisode(101).blockingFirst();
        assertEquals("1. Pão de casa", episode.getTitle());
        // Fetching the episode must also have written it to the Episodes table, found under 0 and
        // 101.
        assertNotNull(((DatabaseManager) get(episodes, "_database")).getTable(Episodes.class).getEpisode(0, 101));

        assertEquals(101, episodes.getEpisode("ana-autora", "pao-de-casa").blockingFirst().getEpisodeId());
        assertFalse(episodes.getEpisodeWithSegments(102).blockingFirst().getSegments().isEmpty());
        List<EpisodeChapter> chapters = episodes.getEpisodeChapters(110).blockingFirst().getItems();
        // At least two chapters must exist, and their starts must rise in the order given.
        assertTrue(chapters.size() > 1 && chapters.get(0).getStartsAt() < chapters.get(1).getStartsAt());
        assertEquals(404, _error(episodes.getEpisode(999)).getCode());
    }

    @Test
    public void usersSignInAndErrorsKeepTheirStatus() {
        ApiToken token = _users.authenticateWithCredentials("ana@example.com", "ana-pass-1").blockingFirst();
        User me = _users.getMe(token).blockingFirst();
        assertEquals(1, me.getUserId());
        // The token is set on the shared client first, since blockUser sends it; without it the
        // block below would not be done as user 1.
        _api.setApiToken(token);
        _users.blockUser(me, new User(3)).ignoreElements().blockingAwait();
        // Blocking with user 2 as the blocker while signed in as user 1 is refused with 403.
        assertEquals(403, _error(_users.blockUser(new User(2), me)).getCode());

        assertEquals(401, _error(_users.authenticateWithCredentials("ana@example.com", "wrong")).getCode());
        assertEquals(409, _error(_users.authenticateWithSignup("ana@example.com", "ana2", "secret")).getCode());
    }

    @Test
    public void applicationDataIsRead() {
        UserApplicationData data = new DataRepository(_api).getUserApplicationData(52443).blockingFirst();
        assertEquals(52443, data.getApplication().getApplicationId());
        assertFalse(data.getApplication().getSubscriptionActive());
        assertEquals("Conversas na Cozinha", data.getShow().getTitle());
    }

    @Test
    public void channelSyncStoresChannelsAndRevision() {
        // Revision 0 asks for every change; each one is written, and then the revision is saved,
        // so the stored revision only moves after the rows are in.
        SyncResult<SyncModel<Channel>> changes = _channels.getChanges(0, 0, null).blockingFirst();
        for (SyncModel<Channel> change : changes.getItems()) {
            _channels.insertIntoDatabase(0, change).blockingFirst();
        }
        _channels.saveRevision(0, changes.getRevision()).ignoreElements().blockingAwait();

        assertTrue(changes.getRevision() > 0);
        assertEquals(changes.getRevision(), (long) _channels.getRevision(0).blockingFirst());
        assertEquals("Destaques", _channels.getFromDatabase(0, 1).blockingFirst().getModel().getName());
        // From the stored revision on, only later changes come (none here)
        assertTrue(_channels.getChanges(0, changes.getRevision(), null).blockingFirst().getItems().isEmpty());
    }

    @Test
    public void channelEpisodesPageFromTheDatabase() {
        // The channel order is 125, 124, 120, 123, not numeric: after 124 with a limit of 2 come
        // 120 and 123.
        assertEquals(125, _channels.getFirstChannelEpisode(0, 1).blockingFirst().getEpisode().getEpisodeId());
        assertEquals("[125, 124]", _ids(_channels.getEpisodes(0, 1, 0, 2, false)));
        assertEquals("[120, 123]", _ids(_channels.getEpisodes(0, 1, 124, 2, false)));
        // With the last flag true, the page holds the episodes before the anchor: before 120 come
        // 125 and 124.
        assertEquals("[125, 124]", _ids(_channels.getEpisodes(0, 1, 120, 5, true)));

        // Stored now: the stand-in is not asked again
        backend.stop();
        try {
            // With the backend down, all three episodes after 125 still come back, so the page is
            // read from the database.
            assertEquals("[124, 120, 123]", _ids(_channels.getEpisodes(0, 1, 125, 5, false)));
        } finally {
            // The backend is started again even when the check fails, so later tests still have
            // it.
            BackendStub.start();
        }
    }

    private static String _ids(Observable<com.telmezo.data.models.ApiPager<Episode>> page) {
        List<Integer> ids = new ArrayList<>();
        for (Episode episode : page.blockingFirst().getItems()) {
            ids.add(episode.getEpisodeId());
        }
        return ids.toString();
    }

    private static HttpError _error(Observable<?> observable) {
        // Subscribes, waits up to 10 seconds for the observable to end and casts its first error
        // to HttpError.
        return (HttpError) observable.test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);
    }
}
