package com.telmezo.data.models;

/**
 * A chapter of an episode; times in ms. An endsAt of 0 means unknown. Identity is the id alone
 * (negative ids are fillers made by EpisodeChaptersManager).
 */
public class EpisodeChapter {

    private final int _chapterId;
    private long _startsAt;
    private long _endsAt;
    private String _title;
    private String _imageOriginalUrl;
    private String _externalUrl;

    public EpisodeChapter(int chapterId) {
        _chapterId = chapterId;
    }

    public int getChapterId() {
        return _chapterId;
    }

    public long getStartsAt() {
        return _startsAt;
    }

    public EpisodeChapter setStartsAt(long startsAt) {
        _startsAt = startsAt;
        return this;
    }

    public long getEndsAt() {
        return _endsAt;
    }

    public EpisodeChapter setEndsAt(long endsAt) {
        _endsAt = endsAt;
        return this;
    }

    public String getTitle() {
        return _title;
    }

    public EpisodeChapter setTitle(String title) {
        _title = title;
        return this;
    }

    public String getImageOriginalUrl() {
        return _imageOriginalUrl;
    }

    public EpisodeChapter setImageOriginalUrl(String url) {
        _imageOriginalUrl = url;
        return this;
    }

    public String getExternalUrl() {
        return _externalUrl;
    }

    public EpisodeChapter setExternalUrl(String url) {
        _externalUrl = url;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EpisodeChapter && ((EpisodeChapter) o)._chapterId == _chapterId;
    }

    @Override
    public int hashCode() {
        return _chapterId;
    }

    @Override
    public String toString() {
        return "{ EpisodeChapter #" + _chapterId + " }";
    }
}
