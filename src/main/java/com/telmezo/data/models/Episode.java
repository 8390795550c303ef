package com.telmezo.data.models;

import com.telmezo.data.util.FormatUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Identity depends only on the immutable episode ID. Every other field can change without
 * affecting equals or hashCode.
 */
public class Episode extends Model<Episode> implements Serializable {

    /**
     * The max length of an Episode title
     */
    public static final int TITLE_MAX_LENGTH = 140;
    
    /**
     * The max length of an Episode description
     */
    public static final int DESCRIPTION_MAX_LENGTH = 10000;

    /**
     * Name of metadata used to temporary mark the episode as "currently under
     * deletion".
     */
    public static final String METADATA_DELETING = "deleting_state";
    
    /**
     * Serialization.
     */
    static final long serialVersionUID = 1L;

    /**
     * Object attributes.
     */
    private final int  _episodeId;
    /**
     * Null until it is set. A null type counts as not live, so such an episode stays downloadable.
     */
    private Type       _type;
    private String     _title;
    private Visibility _visibility;
    private String     _publishedAt;
    /**
     * This is derived from _publishedAt. It stays consistent only if it is changed through
     * setPublishedAt.
     */
    private Date       _publishedAtDate;
    private String     _description;
    private long       _duration;
    private String     _siteUrl;
    /**
     * The array is stored and returned by reference, so callers share it with this instance.
     */
    private String[]   _tags;
    private String     _imageOriginalUrl;
    private boolean    _isLive247;
    private boolean    _isOnAir;
    private String     _mediaUrl;
    private String     _autoPublishedAt;
    private Date       _autoPublishedAtDate;
    private boolean    _explicit;
    private EncodingStatus _encodingStatus;

    
    private int        _authorId;
    private User       _author;
    private int      _showId;
    private Show       _show;
    
    private int        _likesCount;
    private int      _messagesCount;

    private String    _likedAt;
    private String    _bookmarkedAt;
    
    private String    _playedAt;
    private Date      _playedAtDate;
    private long      _playedLastPosition;
    
    private String    _offlineAt;
    /**
     * This is the raw stored value. getOfflineStatus() hides it behind DISABLED whenever
     * canDownload() is false.
     */
    private OfflineStatus    _offlineStatus;
    private String        _offlineUrl;
    /**
     * A cache for getOfflineFileSize(); 0 or less means the size has not been read yet.
     */
    private long        _offlineFileSize;
    private String        _offlineFilepath;
    private boolean        _downloadEnabled;
    
    private String _autoDownloadAt;
    
    private List<AudioSegment> _segments;

    
    /**
     * Constructor.
     */
    public Episode(int episodeId) {
        // The ID is fixed for the life of the object and is the only basis of equality.
        _episodeId = episodeId;
        
        // Unsaved downloads have status NONE
        _offlineStatus = OfflineStatus.NONE;
        
        // Episode can be downloaded by default
        _downloadEnabled = true;
    }
    
    /**
     * Return Episode identifier.
     */
    public int getEpisodeId() {
        return _episodeId;
    }
    
    /**
     * The episode title
     */
    public String getTitle() {
        return _title;
    }
    
    /**
     * Set the episode title. Self instance is returned to allow chaining.
     */
    public Episode setTitle(String title) {
        _title = title;
        return this;
    }

    /**
     * The episode type.
     */
    public Type getType() {
        return _type;
    }
    
    /**
     * Set the episode type. Self instance is returned to allow chaining.
     */
    public Episode setType(Type type) {
        _type = type;
        return this;
    }
    
    /**
     * Test if the episode is a live.
     */
    public boolean isLive() {
        return _type == Type.LIVE;
    }
    
    /**
     * The show instance which this episode is related.
     */
    public Show getShow() {
        return _show;
    }
    
    /**
     * Set the show instance which this episode is related to.
     * Self instance is returned to allow chaining.
     */
    public Episode setShow(Show show) {
        _show = show;
        return this;
    }
    
    /**
     * Get the User instance of the author of this Episode, null is returned if
     * author instance is not defined.
     */
    public User getAuthor() {
        return _author;
    }
    
    /**
     * Set the User instance of the author of this Episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setAuthor(User author) {
        _author = author;
        return this;
    }

    /**
     * Set the episode duration. Self instance is returned to allow chaining.
     */
    public Episode setDuration(long duration) {
        _duration = duration;
        return this;
    }
    
    /**
     * Check if a duration has been received for this episode.
     */
    public boolean existDuration() {
        // A zero or negative duration is treated as not received.
        return _duration > 0;
    }
    
    /**
     * Return the episode duration
     */
    public long getDuration() {
        return _duration;
    }
    
    /**
     * Set the site URL where is possible to browse the episode via browser.
     * Self instance is returned to allow chaining.
     */
    public Episode setSiteUrl(String siteUrl) {
        _siteUrl = siteUrl;
        return this;
    }
    
    /**
     * Return the site URL where is possible to browse the episode via browser.
     */
    public String getSiteUrl() {
        return _siteUrl;
    }
    
    /**
     * Set the list of tags associated to this episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setTags(String[] tags) {
        _tags = tags;
        return this;
    }
    
    /**
     * Return the list of tags associated to this episode.
     */
    public String[] getTags() {
        return _tags;
    }

    /**
     * Return original size URL of the episode artwork.
     */
    public String getImageOriginalUrl() {
        return _imageOriginalUrl;
    }
    
    /**
     * Set the episode artwork original URL. Self instance is returned to allow chaining.
     */
    public Episode setImageOriginalUrl(String imageOriginalUrl) {
        _imageOriginalUrl = imageOriginalUrl;
        return this;
    }
    
    /**
     * Return the list of the referenced segments in this episode
     */
    public List<AudioSegment> getSegments() {
        return _segments;
    }

    /**
     * Set the list of the audio segments. Self instance is returned to allow chaining.
     */
    public Episode setSegments(List<AudioSegment> segments) {
        _segments = segments;
        return this;
    }

    /**
     * Return the description
     */
    public String getDescription() {
        return _description;
    }
    
    /**
     * Set the episode description. Self instance is returned to allow chaining.
     */
    public Episode setDescription(String description) {
        _description = description;
        return this;
    }
    
    /**
     * Return the published at date.
     */
    public String getPublishedAt() {
        return _publishedAt;
    }
    
    /**
     * Return the published at date instance.
     */
    public Date getPublishedAtDate() {
        return _publishedAtDate;
    }
    
    /**
     * Set the published at date.
     * Self instance is returned to allow chaining.
     */
    public Episode setPublishedAt(String publishedAt) {
        _publishedAt = publishedAt;
        // The string and the parsed Date are always updated together; passing null clears both.
        _publishedAtDate = (publishedAt != null) ? FormatUtil.parseISODateTimeUTC(publishedAt) : null;
        return this;
    }
    
    /**
     * Check whether the episode has been published
     */
    public boolean isPublished() {
        // Only the raw string is checked, so this is true even when the string could not be parsed
        // into a date.
        return _publishedAt != null;
    }
    
    /**
     * Check if an episode has an auto-publication date set.
     */
    public boolean isScheduled() {
        return _autoPublishedAt != null;
    }
    
    /**
     * Check if current logged user has liked the episode
     */
    public boolean isLiked() {
        return _likedAt != null;
    }
    
    /**
     * Return the date when current logged user liked the episode
     */
    public String getLikedAt() {
        return _likedAt;
    }
    
    /**
     * Set when current logged user liked the episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setLikedAt(String likedAt) {
        _likedAt = likedAt;
        return this;
    }

    /**
     * Check if current logged user has played the episode at least once.
     */
    public boolean isPlayed() {
        return _playedAt != null;
    }
    
    /**
     * Return when current logged user has played the episode.
     */
    public String getPlayedAt() {
        return _playedAt;
    }
    
    /**
     * Return the date instance of when current logged user has played the episode.
     */
    public Date getPlayedAtDate() {
        return _playedAtDate;
    }
    
    /**
     * Set when current logged user has played the episode at least once.
     * Self instance is returned to allow chaining.
     */
    public Episode setPlayedAt(String playedAt) {
        _playedAt = playedAt;
        _playedAtDate = (playedAt != null) ? FormatUtil.parseISODateTimeUTC(playedAt) : null;
        return this;
    }
    
    /**
     * Return the last position when current logged user has played the episode.
     */
    public long getPlayedLastPosition() {
        return _playedLastPosition;
    }
    
    /**
     * Set the last position when current logged user has played the episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setPlayedLastPosition(long playedLastPosition) {
        _playedLastPosition = playedLastPosition;
        return this;
    }
    
    /**
     * Check if current logged user has marked the episode as offline
     */
    public boolean isOffline() {
        return _offlineAt != null;
    }
    
    /**
     * Return the date when current logged user marked the episode as offline
     */
    public String getOfflineAt() {
        return _offlineAt;
    }
    
    /**
     * Set when current logged user marked the episode as offline.
     * Self instance is returned to allow chaining.
     */
    public Episode setOfflineAt(String offlineAt) {
        _offlineAt = offlineAt;
        return this;
    }
    
    /**
     * Return the url where to download the episode media (audio)
     */
    public String getOfflineUrl() {
        return _offlineUrl;
    }
    
    /**
     * Set the url where to download the episode media.
     * Self instance is returned to allow chaining.
     */
    public Episode setOfflineUrl(String offlineUrl) {
        _offlineUrl = offlineUrl;
        return this;
    }
    
    /**
     * Return the current media filepath
     */
    public String getOfflineFilepath() {
        return _offlineFilepath;
    }
    
    /**
     * Set the download local filepath.
     * Self instance is returned to allow chaining.
     */
    public Episode setOfflineFilepath(String filepath) {
        _offlineFilepath = filepath;
        return this;
    }
    
    /**
     * Return the download status of this episode.
     */
    public OfflineStatus getOfflineStatus() {
        // Example: a LIVE episode stored as DOWNLOADED reports DISABLED. The stored value is left
        // untouched, so once canDownload() is true again the real status shows.
        return (canDownload()) ? _offlineStatus : OfflineStatus.DISABLED;
    }
    
    /**
     * Set the download status of this episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setOfflineStatus(OfflineStatus status) {
        _offlineStatus = status;
        return this;
    }
    
    /**
     * Check if current logged user has bookmarked the episode.
     */
    public boolean isBookmarked() {
        return _bookmarkedAt != null;
    }
    
    /**
     * Check if current logged user can download this episode.
     */
    public boolean canDownload() {
        // Live episodes can never be downloaded, whatever the download flag says.
        return !isLive() && isDownloadEnabled();
    }
    
    /**
     * Return the date when current logged user bookmarked the episode
     */
    public String getBookmarkedAt() {
        return _bookmarkedAt;
    }
    
    /**
     * Set when current logged user bookmarked the episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setBookmarkedAt(String bookmarkedAt) {
        _bookmarkedAt = bookmarkedAt;
        return this;
    }
    
    /**
     * Return the number of likes collected by the episode.
     */
    public int getLikesCount() {
        return _likesCount;
    }
    
    /**
     * Set the number of likes collected by the episode.
     * Self instance is returned to allow chaining.
     */
    public Episode setLikesCount(int likesCount) {
        _likesCount = likesCount;
        return this;
    }

    /**
     * Return the number of messages posted.
     */
    public int getMessagesCount() {
        return _messagesCount;
    }
    
    /**
     * Set the number of messages posted.
     * Self instance is returned to allow chaining.
     */
    public Episode setMessagesCount(int messagesCount) {
        _messagesCount = messagesCount;
        return this;
    }
    
    /**
     * Return the identifier of the episode's author.
     */
    public int getAuthorId() {
        return _authorId;
    }
    
    /**
     * Set the identifier of the episode's author.
     * Self instance is returned to allow chaining.
     */
    public Episode setAuthorId(int authorId) {
        _authorId = authorId;
        return this;
    }
    
    /**
     * Return the show identifier.
     */
    public int getShowId() {
        return _showId;
    }
    
    /**
     * Set the show identifier.
     * Self instance is returned to allow chaining.
     */
    public Episode setShowId(int showId) {
        _showId = showId;
        return this;
    }

    /**
     * Check whether current logged user can download the episode or not.
     */
    public boolean isDownloadEnabled() {
        return _downloadEnabled;
    }
    
    /**
     * Set whether download for this episode is enabled or not.
     * Self instance is returned to allow chaining.
     */
    public Episode setDownloadEnabled(boolean enabled) {
        _downloadEnabled = enabled;
        return this;
    }
    
    /**
     * Check if an episode should be flagged as unseen or not.
     */
    public boolean isUnseen() {
        // A played episode is never unseen, whatever its show's state.
        if (isPlayed()) {
            return false;
        }
        
        // Check for unseen logic for episode without show
        Show show = getShow();
        // With no show attached, there is no last-seen reference to compare against, so the
        // episode is not unseen.
        if (show == null) {
            return false;
        }
        
        // Check for unseen logic for episode with show
        if (show.getFavoriteLastSeenAt() == null) {
            // The favorite show has never been seen, so every unplayed episode counts as unseen.
            // Otherwise the strings are compared as text, which only matches chronological order
            // while both keep the same fixed-width format.
            return true;
        }

        // Can compare these values as string coz they both have a fixed format. An episode not
        // published yet was not published after the last visit.
        return isPublished() && (getPublishedAt().compareTo(show.getFavoriteLastSeenAt()) > 0);
    }

    /**
     * Return the offline episode file size in bytes, if available.
     * File size will be returned for downloaded episodes only.
     */
    public long getOfflineFileSize() {
        // Also returns 0 for live or download-disabled episodes, since getOfflineStatus() reports
        // DISABLED for them.
        if (getOfflineStatus() != OfflineStatus.DOWNLOADED || _offlineFilepath == null) {
            return 0;
        }
        
        // On first call cache the value
        if (_offlineFileSize <= 0) {
            // File.length() returns 0 for a missing file, so the read is retried on the next call.
            // A positive size is never refreshed afterwards.
            _offlineFileSize = new File(_offlineFilepath).length();
        }

        return _offlineFileSize;
    }
    
    /**
     * Return whether the episode is enqueued as NON-STOP LIVE (continuous live)
     */
    public boolean isNonStopLive() {
        return _isLive247;
    }
    
    /**
     * Set if the episode is 24/7 live. Self instance is returned to allow chaining.
     */
    public Episode setNonStopLive(boolean isLive247) {
        _isLive247 = isLive247;
        return this;
    }
    
    /**
     * Return when the autodownload occurred
     */
    public String getAutoDownloadedAt() {
        return _autoDownloadAt;
    }
    
    /**
     * Set when the autodownloaded occurred
     */
    public Episode setAutoDownloadedAt(String date) {
        _autoDownloadAt = date;
        return this;
    }
    
    /**
     * Check wether episode is auto downloaded or not
     */
    public boolean isAutodownloaded() {
        return _autoDownloadAt != null;
    }
    
    /**
     * Return whether the episode is on air
     */
    public boolean isOnAir() {
        return _isOnAir;
    }

    /**
     * Set if the episode is on air. Self instance is returned to allow chaining.
     */
    public Episode setOnAir(boolean isOnAir) {
        _isOnAir = isOnAir;
        return this;
    }
    
    /**
     * Whether or not the episode has a visibility other than public.
     */
    public boolean isHidden() {
        // A null visibility counts as public. PRIVATE and LIMITED are hidden.
        return (_visibility == null) ? false : _visibility != Visibility.PUBLIC;
    }

    /**
     * Set the episode visibility.
     */
    public Episode setVisibility(Visibility visibility) {
        _visibility = visibility;
        return this;
    }

    /**
     * Get the episode visibility.
     */
    public Visibility getVisibility() {
        return _visibility;
    }

    /**
     * Return when episode will be auto-published.
     */
    public String getAutoPublishedAt() {
        return _autoPublishedAt;
    }
    
    /**
     * Return the auto-published at date instance.
     */
    public Date getAutoPublishedAtDate() {
        return _autoPublishedAtDate;
    }
    
    /**
     * Set when episode will be auto-published.
     */
    public void setAutoPublishedAt(String autoPublishedAt) {
        // Unlike the other setters, this returns void and cannot be chained. The string and parsed
        // Date are kept together the same way as in setPublishedAt.
        _autoPublishedAt = autoPublishedAt;
        _autoPublishedAtDate = (autoPublishedAt != null) ? FormatUtil.parseISODateTimeUTC(autoPublishedAt) : null;
    }

    /**
     * Whether the episode has an explicit content or not. 
     */
    public boolean isExplicit() {
        return _explicit;
    }
    
    /**
     * Mark an episode as explicit or not. Self instance is returned to allow chaining.
     */
    public Episode setExplicit(boolean isExplicit) {
        _explicit = isExplicit;
        return this;
    }

    /**
     * Return episode audio encoding status.
     */
    public EncodingStatus getEncodingStatus() {
        return _encodingStatus;
    }
    
    /**
     * Set the episode encoding status.
     */
    public Episode setEncodingStatus(EncodingStatus encodingStatus) {
        _encodingStatus = encodingStatus;
        return this;
    }
    
    /**
     * Return the episode audio URL.
     */
    public String getMediaUrl() {
        return _mediaUrl;
    }
    
    /**
     * Set the episode audio URL. Self instance is returned to allow chaining.
     */
    public Episode setMediaUrl(String mediaUrl) {
        _mediaUrl = mediaUrl;
        return this;
    }

    /**
     * Test if the episode is neither published nor scheduled for publication.
     */
    public boolean isUnpublished() {
        // A scheduled episode is not unpublished, even though isPublished() is false for it.
        return _publishedAt == null && _autoPublishedAt == null;
    }
    
    /**
     * Check if an Episode object is equal to current instance. Equality is
     * based on Episode identifier.
     */
    @Override
    public boolean equals(Object o) {
    	// instanceof also rejects null.
    	if(!(o instanceof Episode)) {
    		return false;
    	}
    	// The cast selects the equals(Episode) overload; without it this call would invoke
    	// equals(Object) again and never return.
    	return this.equals((Episode)o);
    }
    
    /**
     * This overload is chosen whenever the argument's static type is Episode, bypassing
     * equals(Object). Both must compare the same ID.
     */
    public boolean equals(Episode episode) {
        if (episode == null) {
            return false;
        }
        return getEpisodeId() == episode.getEpisodeId();
    }
    
    /**
     * Return the hashcode of the object.
     */
    @Override
    public int hashCode() {
        // Uses the ID, consistent with equals.
        return getEpisodeId();
    }
    
    /**
     * Return a string representation useful for debugging purposes
     */
    @Override
    public String toString() {
        // Only the ID is printed.
        return "{ Episode #" + _episodeId + " }";
    }
    
    public enum Type {
        RECORDED,
        LIVE,
        EXTERNAL,
        DRAFT
    }
    
    /**
     * Describe the visibility states of an episode.
     */
    public enum Visibility {
        PUBLIC,
        PRIVATE,
        LIMITED
    }
    
    /**
     * The offline status of an episode.
     */
    public enum OfflineStatus {
        /**
         * Reported by getOfflineStatus() whenever canDownload() is false, whatever status is
         * stored.
         */
        DISABLED, 
        /**
         * The status a new episode starts with, set in the constructor.
         */
        NONE, 
        WAITING, 
        DOWNLOADING,
        DOWNLOADED, 
        PAUSED, 
        FAILED
    }
    
    /**
     * The encoding status of an episode.
     */
    public enum EncodingStatus {
        PENDING,
        PROCESSING,
        READY,
        ERROR
    }
}
