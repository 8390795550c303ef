/*
 * Reports episodes added to or removed from the playback queue, and as a PlayerEvent it can come
 * from a player. added() records where the list was inserted; for example, inserting two episodes
 * at the head gives position 0.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.Episode;

import java.util.List;

public class PlaybackQueueChangedEvent extends PlayerEvent {

    public enum Type {
        ADDED,
        REMOVED
    }

    private final Type _type;
    private final List<Episode> _episodes;
    private final int _position;

    private PlaybackQueueChangedEvent(Type type, List<Episode> episodes, int position) {
        _type = type;
        _episodes = episodes;
        _position = position;
    }

    /**
     * position is where the episodes were inserted in the local queue.
     */
    public static PlaybackQueueChangedEvent added(List<Episode> episodes, int position) {
        return new PlaybackQueueChangedEvent(Type.ADDED, episodes, position);
    }

    public static PlaybackQueueChangedEvent removed(List<Episode> episodes) {
        // A removal has no single insertion index, so -1 marks it; subscribers should branch on
        // getType() before reading the position.
        return new PlaybackQueueChangedEvent(Type.REMOVED, episodes, -1);
    }

    public Type getType() {
        return _type;
    }

    public List<Episode> getEpisodes() {
        return _episodes;
    }

    /**
     * -1 for a removal.
     */
    public int getPosition() {
        return _position;
    }
}
