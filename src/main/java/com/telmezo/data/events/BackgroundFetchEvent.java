package com.telmezo.data.events;

/**
 * A periodic chance to sync in the background.
 */
public class BackgroundFetchEvent {
}
