/*
 * Checks the job that app start registers with JobScheduler: it must be periodic and run on any
 * network. A play is recorded locally after login, then the job is run twice. The first run falls
 * within a day of the login's sync and must upload nothing. After the last-sync time is moved a
 * day back, the second run must deliver the play's position to the backend.
 */
package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.telmezo.TestApp;
import com.telmezo.data.collections.history.PlayedEpisodesRepository;
import com.telmezo.data.models.Episode;
import com.telmezo.data.sync.SyncModel;
import com.telmezo.data.util.FormatUtil;

import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The periodic background fetch: scheduled at start, each run syncs the plays at most once a day. */
public class BackgroundFetchServiceTest extends TestApp {

    /**
     * getPendingJob returns null when nothing is scheduled under JOB_ID, so a missing schedule
     * fails here with a NullPointerException.
     */
    @Test
    public void aRunSyncsTheRecordedPlaysWhenTheLastSyncIsADayOld() throws Exception {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(BackgroundFetchService.JOB_ID);
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        login("lia@example.com", "lia-pass-2");
        // The play is recorded only after the login's sync has set the last-sync time, so the
        // first run sees a fresh timestamp.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getLastSyncPlayedEpisodes() > 0;
            }
        });
        _recordPlay(102, 4000);

        // Within a day of the login's sync: nothing is sent
        _run();
        // Nothing can be awaited when checking for absence, so background work gets 300 ms and the
        // main looper is drained before the assertion.
        Thread.sleep(300);
        idle();
        assertNull(backend.play(2, 102));

        // 86400000 ms is 24 x 60 x 60 x 1000, which sets the last sync exactly one day back.
        prefs.setLastSyncPlayedEpisodes(System.currentTimeMillis() - 86400000L);
        _run();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject play = backend.play(2, 102);
                // 4000 is the position _recordPlay stored, so a match proves this run uploaded the
                // play.
                return play != null && play.optLong("last_position") == 4000;
            }
        });
    }

    /** A play of the logged user on this device, at that position. */
    private void _recordPlay(int episodeId, long position) {
        // Reaches the repository through the named private fields of the app and its
        // played-episodes manager.
        PlayedEpisodesRepository repository = get(get(app, "_playedEpisodesManager"), "_repository");
        Episode episode = episodes.getEpisode(episodeId).blockingFirst();
        // User 2 is the account the test logs in with. The row is inserted before its position is
        // updated, and blockingFirst makes each step finish before the next one.
        repository.insertIntoDatabase(2, new SyncModel<Episode>(episodeId).setModel(episode)
                .setCreatedAt(FormatUtil.formatISODateTimeUTC(new Date()))).blockingFirst();
        repository.updateLastPosition(2, episode, position).blockingFirst();
    }

    /** The job as the system runs it. */
    private void _run() {
        // The service is created the way Robolectric builds it, and onStartJob is given null job
        // parameters.
        Robolectric.buildService(BackgroundFetchService.class).create().get().onStartJob(null);
        idle();
    }
}
