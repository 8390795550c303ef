package com.telmezo.data.repositories;

/**
 * The news feed is not shown in this app: PlaybackManager only keeps a reference.
 */
public class NewsFeedRepository {
}
