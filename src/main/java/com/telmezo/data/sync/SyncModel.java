package com.telmezo.data.sync;

/**
 * A synced model: its id, the model itself (null when deleted remotely) and when it was created.
 */
public class SyncModel<T> {

    private final int _id;
    private T _model;
    private String _createdAt;

    public SyncModel(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }

    public T getModel() {
        return _model;
    }

    public SyncModel<T> setModel(T model) {
        _model = model;
        return this;
    }

    /**
     * ISO-8601 UTC (FormatUtil).
     */
    public String getCreatedAt() {
        return _createdAt;
    }

    public SyncModel<T> setCreatedAt(String createdAt) {
        _createdAt = createdAt;
        return this;
    }
}
