/*
 * Describes one named job queue: a Builder collects the name, whether the queue also runs in the
 * background and the factory that rebuilds stored jobs, and build() copies them into final fields.
 * The job currently being run is the only state that changes after construction.
 */
package com.telmezo.data.queues;

/**
 * A named persistent job queue; its factory rebuilds stored jobs.
 */
public class Queue {

    private final String _name;
    private final boolean _backgroundActive;
    private final JobFactory _factory;
    /**
     * Volatile so a job set from one thread is seen by readers on other threads; null until a job
     * is set.
     */
    private volatile QueuedJob _currentJob;

    private Queue(Builder builder) {
        _name = builder._name;
        _backgroundActive = builder._backgroundActive;
        _factory = builder._factory;
    }

    public String getName() {
        return _name;
    }

    /**
     * True when the queue also runs while the app is inactive.
     */
    public boolean isBackgroundActive() {
        return _backgroundActive;
    }

    public JobFactory getFactory() {
        return _factory;
    }

    public QueuedJob getCurrentJob() {
        return _currentJob;
    }

    public void setCurrentJob(QueuedJob job) {
        _currentJob = job;
    }

    public static class Builder {
        private final String _name;
        /**
         * Options left unset default to false and null, so a queue built without factory() has a
         * null factory.
         */
        private boolean _backgroundActive;
        private JobFactory _factory;

        public Builder(String name) {
            _name = name;
        }

        public Builder backgroundActive(boolean backgroundActive) {
            _backgroundActive = backgroundActive;
            return this;
        }

        public Builder factory(JobFactory factory) {
            _factory = factory;
            return this;
        }

        public Queue build() {
            return new Queue(this);
        }
    }
}
