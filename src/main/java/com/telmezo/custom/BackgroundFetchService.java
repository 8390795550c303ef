package com.telmezo.custom;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.BackgroundFetchEvent;
import com.telmezo.data.events.EventQueues;

import javax.inject.Inject;

/**
 * The periodic background fetch, scheduled by the Application: each run publishes a
 * BackgroundFetchEvent, whose subscribers sync in their own queued jobs.
 */
public class BackgroundFetchService extends JobService {
    public static final int JOB_ID = 1;

    @Inject EventBus _bus;

    @Override
    public void onCreate() {
        super.onCreate();
        Application.injector().inject(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        _bus.publish(EventQueues.BACKGROUND_FETCH, new BackgroundFetchEvent());

        // Nothing left running here: the job is finished
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
