package com.telmezo.data.queues;

import android.annotation.SuppressLint;

import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.database.DatabaseManager;
import com.telmezo.data.database.tables.QueuedJobs;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.NetworkStateChangeEvent;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.queues.jobs.Job;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.DefaultRunnable;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.ThreadUtil;

import io.reactivex.Scheduler;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues manager.
 */
public class QueuesManager {
    /**
     * Logger
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(QueuesManager.class);

    /**
     * Queues registered
     */
    private final List<Queue> _queues;

    /**
     * RxJava worker
     */
    private final Scheduler.Worker _worker;

    /**
     * RxJava scheduler
     */
    private final Scheduler _scheduler;

    /**
     * Database manager
     */
    private final DatabaseManager _database;

    /**
     * Network manager
     */
    private final NetworkService _network;

    /**
     * App state manager
     */
    private final AppStateManager _appState;

    /**
     * Constructor.
     *
     * @param aEventBus
     * @param aDatabase
     * @param aNetwork
     * @param aAppState
     */
    @SuppressLint("CheckResult")
    public QueuesManager(
            EventBus aEventBus,
            DatabaseManager aDatabase,
            NetworkService aNetwork,
            AppStateManager aAppState
    ) {
        this._network = aNetwork;
        this._appState = aAppState;
        this._database = aDatabase;
        // One thread runs every operation and every job callback. Reads and writes of the queue
        // list, the current job and the QueuedJobs table therefore happen in order without racing
        // each other.
        this._scheduler = RxSchedulers.from(Executors.newSingleThreadExecutor(new ThreadUtil.DefaultThreadFactory("queues")));
        this._worker = this._scheduler.createWorker();
        // Synchronized because addJob and the event handlers read the list from outside the queue
        // thread.
        this._queues = Collections.synchronizedList(new ArrayList<Queue>());

        // Handlers run on the main thread and only schedule work on the queue thread.
        aEventBus.queue(EventQueues.NETWORK_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleNetworkStateChange());

        aEventBus.queue(EventQueues.APP_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleAppStateChange());
    }

    /**
     * Register a new queue.
     *
     * @param queue
     */
    public void registerQueue(Queue queue) {
         // Duplicates are filtered when the operation runs, not here.
         this._worker.schedule(new RegisterQueueOperation(queue));
    }

    /**
     * Add a new job to the queue to be executed async in background as soon as possible.
     *
     * @param queue
     * @param job
     */
    public void addJob(Queue queue, Job job) {
        // A delay of 0 makes the job eligible as soon as the queue may run.
        this.addJob(queue, job, 0);
    }

    /**
     * Add a new job to the queue to be executed async in background.
     *
     * @param queue
     * @param delay
     * @param aJob
     */
    public void addJob(Queue queue, Job aJob, long delay) {
        // The check can miss a registration that is still scheduled, which only produces a skipped
        // duplicate. Registration is scheduled before the job on the same single-thread worker, so
        // the queue is in the list by the time the job is stored.
        if (! this._queues.contains(queue)) {
            this.registerQueue(queue);
        }

        this._worker.schedule(new AddJobOperation(queue, aJob, delay));
    }

    /**
     * Handle connectivity changes by trying to process all registered queues.
     */
    private class HandleNetworkStateChange extends DefaultConsumer<NetworkStateChangeEvent> {
        @Override
        protected void _accept(NetworkStateChangeEvent aValue) {
            // Any state other than NONE retries every queue. Queues skipped for lack of network
            // are not rescheduled on their own.
            if (aValue.getState() == NetworkService.State.NONE) {
                return;
            }

            synchronized (_queues) {
                for (Queue queue : _queues) {
                    _worker.schedule(new ProcessQueueOperation(queue));
                }
            }
        }
    }

    /**
     * Handle app state changes by trying to process all registered queues.
     */
    private class HandleAppStateChange extends DefaultConsumer<AppStateChangeEvent> {
        @Override
        protected void _accept(AppStateChangeEvent aValue) {
            // Only becoming active matters, since queues that are not background-active were
            // skipped while the app was inactive.
            if (! aValue.becameActive()) {
                return;
            }

            synchronized (_queues) {
                for (Queue queue : _queues) {
                    _worker.schedule(new ProcessQueueOperation(queue));
                }
            }
        }
    }

    /**
     * Process queue operation.
     */
    private class ProcessQueueOperation extends DefaultRunnable {
        private final Queue _queue;

        public ProcessQueueOperation(Queue queue) {
            this._queue = queue;
        }

        @Override
        protected void _run() {
            // Returning here schedules nothing. The queue resumes on the next network or app state
            // event, job completion or new job.
            if (_shouldWait()) {
                return;
            }

            QueuedJobs jobs = _database.getTable(QueuedJobs.class);
            QueuedJob job = jobs.getNextJob(_queue.getName());

            if (job == null) {
                LOGGER.debug(String.format("[%s] nothing to do", _queue.getName()));
                return;
            }

            // Check if there's a delay imposed and, in that case, reschedule the process
            long delay = Math.max(0, FormatUtil.parseISODateTimeUTC(job.getCreatedAt()).getTime() + job.getDelay() - _scheduler.now(TimeUnit.MILLISECONDS));

            // Remaining wait = creation time + delay - now, clamped at 0. Created at t=1000 ms
            // with a 5000 ms delay and now at t=3000 ms gives 3000 ms. The job stays in the
            // database meanwhile.
            if (delay > 0) {
                LOGGER.debug(String.format("[%s] delay active, reschedule in: %s", _queue.getName(), delay));

                _worker.schedule(new ProcessQueueOperation(_queue), delay, TimeUnit.MILLISECONDS);
                return;
            }

            // Restore the job
            Job jobImpl = _queue.getFactory().create(
                job.getName(),
                job.getUser(),
                job.getApiToken(),
                job.getPayload()
            );

            // Unable to restore the job
            if (jobImpl == null) {
                // A record the factory cannot rebuild is deleted so it is not fetched again, and
                // the next job is tried right away.
                LOGGER.error(String.format("[%s] factory returned no job: %s", _queue.getName(), job));
                jobs.delete(job);
                _worker.schedule(new ProcessQueueOperation(_queue));
                return;
            }

            // Set the job loaded
            job.setJobImpl(jobImpl);

            // Schedule job execution
            this._execute(job);
        }

        /**
         * The current job is set before execution starts, so _shouldWait holds back every other
         * ProcessQueueOperation until this one finishes. Work runs on the io scheduler, while
         * callbacks come back to the queue thread.
         */
        protected void _execute(final QueuedJob job) {
            LOGGER.debug(String.format("[%s] Process job: %s", this._queue.getName(), job));

            // Flag the job as in execution
            this._queue.setCurrentJob(job);

            // Schedule job execution
            job.addDisposable(job.getJobImpl().execute()
                    .subscribeOn(RxSchedulers.io())
                    .observeOn(_scheduler)
                    .subscribeWith(new DefaultObserver<Object>() {
                        @Override
                        protected void _onCompleted() {
                            LOGGER.info(String.format("[%s] Process job complete: %s", _queue.getName(), job));

                            // Clear current job
                            _queue.setCurrentJob(null);

                            // Remove the job from the database
                            _database.getTable(QueuedJobs.class).delete(job);

                            // Start next job
                            _worker.schedule(new ProcessQueueOperation(_queue));
                        }

                        @Override
                        protected void _onError(Throwable e) {
                            LOGGER.error(String.format("[%s] Process job error: %s message: %s", _queue.getName(), job, e.getMessage()));

                            // During undo the current job stays set, keeping the queue blocked
                            // until the undo finishes. On retry the record stays in the database
                            // and the queue is tried again after 30000 ms.
                            if (! job.getJobImpl().shouldRetry(e)) {
                                _undo(job);
                            } else {
                                // Clear current job
                                _queue.setCurrentJob(null);

                                // Reschedule the queue after 30s
                                _worker.schedule(new ProcessQueueOperation(_queue), 30 * 1000, TimeUnit.MILLISECONDS);
                            }
                        }
                    })
            );
        }

        /**
         * Attempt to undo a failed job.
         *
         * @param job
         */
        protected void _undo(final QueuedJob job) {
            // Success and failure of the undo both delete the job and move on, so a failing undo
            // never stalls the queue.
            LOGGER.debug(String.format("[%s] Undo job: %s", this._queue.getName(), job));

            // Schedule job undo
            job.addDisposable((DisposableObserver) job.getJobImpl().undo()
                    .subscribeOn(RxSchedulers.io())
                    .observeOn(_scheduler)
                    .subscribeWith(new DefaultObserver() {
                        @Override
                        protected void _onCompleted() {
                            LOGGER.info(String.format("[%s] Undo job complete: %s", _queue.getName(), job));

                            // Remove the job from the database
                            _database.getTable(QueuedJobs.class).delete(job);

                            // Clear current job
                            _queue.setCurrentJob(null);

                            // Start next job
                            _worker.schedule(new ProcessQueueOperation(_queue));
                        }

                        @Override
                        protected void _onError(Throwable e) {
                            LOGGER.error(String.format("[%s] Undo job error: %s message: %s", _queue.getName(), job, e.getMessage()));

                            // Remove the job from the database
                            _database.getTable(QueuedJobs.class).delete(job);

                            // Clear current job
                            _queue.setCurrentJob(null);

                            // Start next job
                            _worker.schedule(new ProcessQueueOperation(_queue));
                        }
                    })
            );
        }

        /**
         * Check whether or not the queue execution should wait before touching any job.
         */
        protected boolean _shouldWait() {
            // Wait while a job is running or there is no network. Also wait while the app is
            // inactive, unless the queue may run in background.
            return this._queue.getCurrentJob() != null ||
                    _network.getState().equals(NetworkService.State.NONE) ||
                    (! this._queue.isBackgroundActive() && ! _appState.isAppActive());
        }
    }

    /**
     * Operation used to register a queue.
     */
    private class RegisterQueueOperation extends DefaultRunnable {
        private final Queue _queue;

        public RegisterQueueOperation(Queue queue) {
            this._queue = queue;
        }

        @Override
        protected void _run() {
            // A second registration of the same queue is ignored.
            if (_queues.contains(this._queue)) {
                return;
            }

            // Processing starts right away so jobs already stored for this queue run without
            // waiting for an event.
            _queues.add(this._queue);

            // Initially try to process the queue
            _worker.schedule(new ProcessQueueOperation(this._queue));
        }
    }

    /**
     * Operation used to add a new job to a queue.
     */
    private class AddJobOperation extends DefaultRunnable {
        private final Queue _queue;
        private final Job _job;
        private final long _delay;

        public AddJobOperation(Queue queue, Job job, long delay) {
            this._queue = queue;
            this._job = job;
            this._delay = delay;
        }

        /**
         * Creation time uses the scheduler clock, the same one the delay check compares against.
         */
        @Override
        protected void _run() {
            // Create the queued instance
            QueuedJob job = new QueuedJob()
                    .setQueueName(this._queue.getName())
                    .setName(this._job.getName())
                    .setKey(this._job.getKey())
                    .setCreatedAt(FormatUtil.formatISODateTimeUTC(new Date(_scheduler.now(TimeUnit.MILLISECONDS))))
                    .setDelay(this._delay)
                    .setPaylod(this._job.toPayload())
                    .setJobImpl(this._job)
                    .setUser(this._job.getUser())
                    .setApiToken(this._job.getApiToken());

            // Check if the same job already exists
            if (_database.getTable(QueuedJobs.class).getJob(job.getQueueName(), job.getName(), job.getKey()) != null) {
                // A job with the same queue, name and key is already stored, so the new one is
                // dropped along with its delay and payload.
                return;
            }

            // Check if there's a conflicting job (ie. an opposite one). If so, and that job is not the one in execution,
            // then we just need to delete the existing job and without enqueuing the new one.
            if (this._job.getOppositeName() != null) {
                // A pending opposite job and the new one cancel out. If the opposite is the job
                // running now it cannot be withdrawn, so the new job is stored and runs after it.
                QueuedJob oppositeJob = _database.getTable(QueuedJobs.class).getJob(job.getQueueName(), this._job.getOppositeName(), job.getKey());

                // If an opposite job exists, and it's not the one in execution, delete the opposite job
                if (oppositeJob != null && ! ObjectUtil.safeEquals(oppositeJob, this._queue.getCurrentJob())) {
                    _database.getTable(QueuedJobs.class).delete(oppositeJob);

                    // Do NOT enqueue the current job (because it's opposite of the existing one)
                    return;
                }
            }

            LOGGER.debug(String.format("[%s] Enqueue job: %s", this._queue.getName(), job));

            // Save the job
            if (! _database.getTable(QueuedJobs.class).insert(job)) {
                // No processing is scheduled when the insert fails.
                return;
            }

            // Try to process the queue
            _worker.schedule(new ProcessQueueOperation(this._queue));
        }
    }
}
