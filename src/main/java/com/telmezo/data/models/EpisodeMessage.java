package com.telmezo.data.models;

/**
 * A chat message of an episode. Identity is the id alone.
 */
public class EpisodeMessage {

    private final int _messageId;
    private int _episodeId;
    private User _author;
    private String _text;
    private String _createdAt;

    public EpisodeMessage(int messageId) {
        _messageId = messageId;
    }

    public int getMessageId() {
        return _messageId;
    }

    public int getEpisodeId() {
        return _episodeId;
    }

    public EpisodeMessage setEpisodeId(int episodeId) {
        _episodeId = episodeId;
        return this;
    }

    public User getAuthor() {
        return _author;
    }

    public EpisodeMessage setAuthor(User author) {
        _author = author;
        return this;
    }

    public String getText() {
        return _text;
    }

    public EpisodeMessage setText(String text) {
        _text = text;
        return this;
    }

    public String getCreatedAt() {
        return _createdAt;
    }

    public EpisodeMessage setCreatedAt(String createdAt) {
        _createdAt = createdAt;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EpisodeMessage && ((EpisodeMessage) o)._messageId == _messageId;
    }

    @Override
    public int hashCode() {
        return _messageId;
    }
}
