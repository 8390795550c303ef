package com.telmezo.data.events;

/**
 * The API refused the client's current token (401).
 */
public class AuthInvalidationEvent {
}
