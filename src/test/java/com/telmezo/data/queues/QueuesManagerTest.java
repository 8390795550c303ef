/*
 * Runs a QueuesManager over a real database with TestJob, whose execute() and undo() record into
 * shared lists and take their failures from a shared queue. Jobs added while offline are written
 * to the QueuedJobs table, run once the network is reported up and are removed when done. A
 * retryable HTTP failure keeps a job stored, another failure undoes and drops it, and a job with
 * the opposite name and same key cancels a stored one. The _stored helper checks rows by queue,
 * name and key, and await polls it.
 */
package com.telmezo.data.queues;

import static com.telmezo.TestApp.await;
import static com.telmezo.TestApp.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.data.ads.AdsRepository;
import com.telmezo.data.ads.jobs.AudioAdReportEvent;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.QueuedJobs;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.models.AudioAdEventTracking;
import com.telmezo.data.models.User;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.queues.jobs.Job;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Jobs are stored, survive a restart, run once the network is up, are retried or undone after
 * failures, and cancel against their opposite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueuesManagerTest {

    /**
     * Static and thread-safe because TestJob instances rebuilt by the queue's factory run on
     * worker threads yet must write to the same lists as the test.
     */
    static final List<String> RUNS = new CopyOnWriteArrayList<>(), UNDONE = new CopyOnWriteArrayList<>();
    /**
     * Each execute() takes one entry; an empty queue means success, so the failures offered
     * decide, run by run, how each job ends.
     */
    static final ConcurrentLinkedQueue<Throwable> FAILURES = new ConcurrentLinkedQueue<>();

    private Context _context;
    private DatabaseManager _database;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        _database = new DatabaseManager(_context);
        // Opening the writable database creates the tables before any manager uses them.
        _database.getWritableDatabase();
        RUNS.clear();
        UNDONE.clear();
        // Every test starts offline, so added jobs are stored and wait instead of running at once.
        setNetwork(false, true);
    }

    @Test
    public void storedJobSurvivesRestartAndRunsWhenNetworkIsUp() throws Exception {
        // The first run stays offline for good
        EventBus offline = new EventBus();
        // This NetworkService always reports NONE, so the first manager can only store the job and
        // never run it.
        new QueuesManager(offline, _database, new NetworkService(_context, offline) {
            @Override
            public State getState() {
                return State.NONE;
            }
        }, new AppStateManager(_context, offline)).addJob(_queue(), new TestJob("like", "1"));
        await(0, _stored("test", "like", "1", true));

        // Restarted on the same database
        _database = new DatabaseManager(_context);
        _manager().registerQueue(_queue());
        // The network is still off from setUp, so after 200 ms the job restored from the database
        // must not have run.
        Thread.sleep(200);
        assertTrue(RUNS.isEmpty());

        setNetwork(true, true);
        await(0, _stored("test", "like", "1", false));
        assertEquals("[like 1]", RUNS.toString());
    }

    @Test
    public void retryableFailureIsRetriedAndOtherFailureUndone() throws Exception {
        // Taken in order: the first run meets 503 and the second meets 400.
        FAILURES.add(new HttpError(503, "down"));
        FAILURES.add(new HttpError(400, "bad"));
        setNetwork(true, true);
        _manager().addJob(_queue(), new TestJob("like", "2"));
        while (RUNS.isEmpty()) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // After the 503 run the job is still stored and nothing was undone, so that status counts
        // as retryable.
        assertTrue(_stored("test", "like", "2", true).call() && UNDONE.isEmpty());

        // A network change runs the queue again before the 30 s retry
        setNetwork(false, true);
        setNetwork(true, true);
        await(0, _stored("test", "like", "2", false));
        // The second run took the 400, which undid the job and removed it; the runs list shows two
        // runs and the undone list one.
        assertEquals("[like 2, like 2]", RUNS.toString());
        assertEquals("[like 2]", UNDONE.toString());
    }

    @Test
    public void oppositeJobCancelsStoredOne() throws Exception {
        QueuesManager manager = _manager();
        manager.addJob(_queue(), new TestJob("like", "3"));
        await(0, _stored("test", "like", "3", true));

        // unlike is the opposite name of like with the same key 3, so both drop out with no run at
        // all (the network is off).
        manager.addJob(_queue(), new TestJob("unlike", "3"));
        await(0, _stored("test", "like", "3", false));
        assertTrue(_stored("test", "unlike", "3", false).call() && RUNS.isEmpty());
    }

    @Test
    public void everyTrackingOfAnAdEventIsQueued() throws Exception {
        QueuesManager manager = _manager();
        AdsRepository ads = new AdsRepository(new CustomAppConfig(_context), new OkHttpClient());
        // The ads queue has no factory; the jobs stay stored because the network is off.
        Queue queue = new Queue.Builder("ads").backgroundActive(true).build();
        manager.addJob(queue, new AudioAdReportEvent(ads, "ad_1_START", new AudioAdEventTracking("http://t.example/1")));
        manager.addJob(queue, new AudioAdReportEvent(ads, "ad_1_START", new AudioAdEventTracking("http://t.example/2")));
        // Both jobs share a name and event but differ in URL, and both rows remain, since the
        // stored key joins event and URL with a bar.
        await(0, _stored("ads", "event", "ad_1_START|http://t.example/2", true));
        assertTrue(_stored("ads", "event", "ad_1_START|http://t.example/1", true).call());
    }

    private QueuesManager _manager() {
        EventBus bus = new EventBus();
        // Each manager gets its own EventBus and a real NetworkService, so it follows the network
        // state set through setNetwork.
        return new QueuesManager(bus, _database, new NetworkService(_context, bus), new AppStateManager(_context, bus));
    }

    private static Queue _queue() {
        // The factory rebuilds a TestJob from a stored row with only the payload's key, which is
        // how the restarted manager can run a job it never added.
        return new Queue.Builder("test").backgroundActive(true).factory(new JobFactory() {
            @Override
            public Job create(String name, User user, ApiToken token, JSONObject payload) {
                return new TestJob(name, payload.optString("key"));
            }
        }).build();
    }

    private Callable<Boolean> _stored(final String queue, final String name, final String key, final boolean stored) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True when the row's presence matches the expected flag, so one helper waits for
                // a job to appear or to disappear.
                return (_database.getTable(QueuedJobs.class).getJob(queue, name, key) != null) == stored;
            }
        };
    }

    static class TestJob extends Job {
        private final String _name, _key;

        TestJob(String name, String key) {
            _name = name;
            _key = key;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getKey() {
            return _key;
        }

        @Override
        public String getOppositeName() {
            // Any name other than like has like as its opposite.
            return _name.equals("like") ? "unlike" : "like";
        }

        @Override
        public JSONObject toPayload() {
            // Only the key goes into the payload; the name comes back from the stored row through
            // the factory.
            return new JSONObject(java.util.Collections.singletonMap("key", _key));
        }

        @Override
        public Observable<?> execute() {
            RUNS.add(_name + " " + _key);
            // The run is logged before the failure is taken, so failed runs count in RUNS too.
            Throwable failure = FAILURES.poll();
            return failure == null ? Observable.empty() : Observable.error(failure);
        }

        @Override
        public Observable<?> undo() {
            UNDONE.add(_name + " " + _key);
            return Observable.empty();
        }
    }
}
