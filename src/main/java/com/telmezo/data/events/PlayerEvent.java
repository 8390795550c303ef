package com.telmezo.data.events;

/**
 * Common type of the events a player emits through observe().
 */
public abstract class PlayerEvent {
}
