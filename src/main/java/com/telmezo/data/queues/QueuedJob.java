/*
 * Holds one stored job row: chained setters fill its columns (queue, name, key, creation time,
 * delay, payload, user, token) and the rebuilt Job, and the instance also gathers Rx subscriptions
 * made for it. Equality and hashing use only the id, so two instances read separately for the same
 * row match in sets and maps whatever their other fields hold.
 */
package com.telmezo.data.queues;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.models.User;
import com.telmezo.data.queues.jobs.Job;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

/**
 * A job as stored in the QueuedJobs table. Equal by database id, so a stored job read again equals
 * the one in execution.
 */
public class QueuedJob {

    private long _id;
    private String _queueName;
    private String _name;
    private String _key;
    private String _createdAt;
    private long _delay;
    private JSONObject _payload;
    private User _user;
    private ApiToken _apiToken;
    private Job _jobImpl;
    private final CompositeDisposable _disposables = new CompositeDisposable();

    public long getId() {
        return _id;
    }

    public QueuedJob setId(long id) {
        _id = id;
        return this;
    }

    public String getQueueName() {
        return _queueName;
    }

    public QueuedJob setQueueName(String queueName) {
        _queueName = queueName;
        return this;
    }

    public String getName() {
        return _name;
    }

    public QueuedJob setName(String name) {
        _name = name;
        return this;
    }

    public String getKey() {
        return _key;
    }

    public QueuedJob setKey(String key) {
        _key = key;
        return this;
    }

    public String getCreatedAt() {
        return _createdAt;
    }

    public QueuedJob setCreatedAt(String createdAt) {
        _createdAt = createdAt;
        return this;
    }

    public long getDelay() {
        return _delay;
    }

    public QueuedJob setDelay(long delay) {
        _delay = delay;
        return this;
    }

    public JSONObject getPayload() {
        return _payload;
    }

    public QueuedJob setPaylod(JSONObject payload) {
        _payload = payload;
        return this;
    }

    public User getUser() {
        return _user;
    }

    public QueuedJob setUser(User user) {
        _user = user;
        return this;
    }

    public ApiToken getApiToken() {
        return _apiToken;
    }

    public QueuedJob setApiToken(ApiToken apiToken) {
        _apiToken = apiToken;
        return this;
    }

    public Job getJobImpl() {
        return _jobImpl;
    }

    public QueuedJob setJobImpl(Job jobImpl) {
        _jobImpl = jobImpl;
        return this;
    }

    /**
     * Disposables are grouped in one CompositeDisposable; they play no part in equality or
     * toString.
     */
    public void addDisposable(Disposable disposable) {
        _disposables.add(disposable);
    }

    @Override
    public boolean equals(Object o) {
        // Every other field, name and payload included, is ignored, so any two jobs whose id is
        // still the default 0 are equal.
        return o instanceof QueuedJob && ((QueuedJob) o)._id == _id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does: for id 2^32 + 1,
        // shifting gives 1, the XOR gives 2^32 and the int cast keeps 0.
        return (int) (_id ^ (_id >>> 32));
    }

    @Override
    public String toString() {
        return "{ QueuedJob #" + _id + " " + _queueName + "/" + _name + " key: " + _key + " }";
    }
}
