package com.telmezo.data.queues.jobs;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.models.User;

import io.reactivex.Observable;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A unit of background work run by QueuesManager. getName() must be the name its queue's factory
 * rebuilds it from; the stored payload must hold whatever the factory needs.
 */
public abstract class Job {

    public abstract String getName();

    /**
     * Jobs with the same queue, name and key are not stored twice.
     */
    public String getKey() {
        return null;
    }

    /**
     * The name of the job that cancels this one (same key), or null.
     */
    public String getOppositeName() {
        return null;
    }

    public JSONObject toPayload() {
        return new JSONObject();
    }

    public User getUser() {
        return null;
    }

    public ApiToken getApiToken() {
        return null;
    }

    public abstract Observable<?> execute();

    /**
     * Run after a failure that is not retried.
     */
    public Observable<?> undo() {
        return Observable.empty();
    }

    /**
     * A network failure (HttpError 0, or an IOException such as a timeout, which HttpClient passes
     * on raw) or a server error (5xx) is tried again.
     */
    public boolean shouldRetry(Throwable error) {
        return error instanceof IOException || error instanceof HttpError
            && (((HttpError) error).getCode() == 0 || ((HttpError) error).isServerError());
    }
}
