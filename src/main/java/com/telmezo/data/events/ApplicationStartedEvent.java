package com.telmezo.data.events;

public class ApplicationStartedEvent {

    private final boolean _newInstall;
    private final long _installTimestamp;

    private ApplicationStartedEvent(boolean newInstall, long installTimestamp) {
        _newInstall = newInstall;
        _installTimestamp = installTimestamp;
    }

    /**
     * The third argument's meaning is unknown (the app passes 0); it is not kept.
     */
    public static ApplicationStartedEvent started(boolean newInstall, long installTimestamp, long unused) {
        return new ApplicationStartedEvent(newInstall, installTimestamp);
    }

    public boolean isNewInstall() {
        return _newInstall;
    }

    public long getInstallTimestamp() {
        return _installTimestamp;
    }
}
