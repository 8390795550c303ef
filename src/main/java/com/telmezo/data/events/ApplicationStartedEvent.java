package com.telmezo.data.events;

/**
 * The app has started. Its subscribers read nothing from it, so the arguments are not kept.
 */
public class ApplicationStartedEvent {

    public static ApplicationStartedEvent started(boolean newInstall, long installTimestamp, long unused) {
        return new ApplicationStartedEvent();
    }
}
