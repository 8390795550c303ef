/*
 * Holds one show's data as a mutable bean keyed by an immutable id. Equality and hash code use
 * only that id, so two instances with the same id match in sets and maps whatever their other
 * fields hold. Setters return the same instance, so values can be chained after construction.
 * Contact setters turn empty input into null, which hasContacts relies on. The favorite timestamps
 * are kept as strings and compared directly by hasNewEpisodes, and the two sorting fields combine
 * into the sorting the user sees.
 */
package com.telmezo.data.models;

import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

public class Show extends Model<Show> implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Only the constant names are used: isIhrApproved compares the stored status string with
	 * APPROVED.name(), so the status must be stored as that exact name.
	 */
	public static enum IhrStatus {
		PENDING,
		APPROVED,
		REJECTED
	};
	
	/**
	 * Values meant for the sorting fields; isEpisodesSortingReversed compares them with
	 * String.equals, so spelling and case must match exactly.
	 */
	public static final String SORTING_OLDEST = "oldest";
	public static final String SORTING_NEWEST = "newest";
	
	/**
	 * Length limits for callers; the setters in this class store titles and descriptions without
	 * trimming them.
	 */
	public static final int TITLE_MAX_LENGTH = 40;
	public static final int DESCRIPTION_MAX_LENGTH = 10000;
	
	/**
	 * Identity of the show, final because equals and hashCode depend on it and must not change
	 * while the object sits in a hash-based collection.
	 */
	private final int _showId;
	private String _title;
	private String _description;
	private User _author;
	private int _authorId;
	private String _websiteUrl;
	private String _email;
	private String _facebookUrl;
	private String _twitterName;
	private String _skypeName;
	private String _smsNumber;
	private String _telephoneNumber;
	private String _imageOriginalUrl;
	/**
	 * Per-user favorite state: a non-null _favoriteAt marks the show as a favorite, and the
	 * timestamps are kept as the strings they were given.
	 */
	private boolean _notificationsEnabled;
	private boolean _autodownloadEnabled;
	private String _favoriteAt;
	private String _lastSeenAt;
	private String _lastEpisodeAt;
	/**
	 * Sorting set for the show, and the user's own choice that takes precedence over it when
	 * non-null.
	 */
	private String _episodesSorting;
	private String _overrideEpisodesSorting;
	private ShowCategory _category;
	private int _listenableEpisodesCount;
	private int _editableEpisodesCount;
	private String _ihrStatus;
	private String _language;
	private String _facebookPageId;
	private String _facebookPageName;
	private String _nextEpisodeSuggestedTitle;
	
	public Show(int showId) {
		_showId = showId;
	}
	
	/**
	 * Favorite status comes only from whether a favorite timestamp is stored, so
	 * setFavoritedAt(null) is what clears it.
	 */
	public boolean isFavorite() {
		return _favoriteAt != null;
	}

	public Show setFavoritedAt(String favoritedAt) {
		_favoriteAt = favoritedAt;
		return this;
	}
	
	public String getFavoriteAt() {
		return _favoriteAt;
	}
	
	public String getFavoriteLastSeenAt() {
		return _lastSeenAt;
	}
	
	public Show setFavoritedLastSeenAt(String lastSeenAt) {
		_lastSeenAt = lastSeenAt;
		return this;
	}

	public boolean isFavoriteAutodownloadEnabled() {
		return _autodownloadEnabled;
	}
	
	public Show setFavoritedAutodownloadEnabled(boolean autodownloadEnabled) {
		_autodownloadEnabled = autodownloadEnabled;
		return this;
	}
	
	public boolean isFavoriteNotificationsEnabled() {
		return _notificationsEnabled;
	}
	
	public Show setFavoritedNotificationsEnabled(boolean notificationsEnabled) {
		_notificationsEnabled = notificationsEnabled;
		return this;
	}
	
	/**
	 * With no episode timestamp there is nothing new. With an episode but no last-seen timestamp,
	 * everything counts as new. Otherwise the strings are compared lexicographically, which orders
	 * times correctly only when both share one fixed-width format. For example, "10:05" against
	 * "09:30" compares greater, so this returns true.
	 */
	public boolean hasNewEpisodes() {
		if (_lastEpisodeAt == null) {
			return false;
		}
		
		if (_lastSeenAt == null) {
			return true;
		}
		
		return _lastEpisodeAt.compareTo(_lastSeenAt) > 0;
	}
	
	/**
	 * The instanceof check also rejects null, then the Show overload decides by id.
	 */
	public boolean equals(Object show) {
		if (show instanceof Show == false){
			return false;
		}

		return this.equals((Show)show);
	}
	
	public boolean equals(Show show) {
		if (show == null){
			return false;
		}

		return this.getShowId() == show.getShowId();
	}
	
	/**
	 * Matches equals, which compares only ids.
	 */
	public int hashCode() {
		return this.getShowId();
	}
	
	public int getShowId(){
		return _showId;
	}

	public String getTitle() {
		return _title;
	}
	
	public Show setTitle(String title) {
		_title = title;
		return this;
	}

	public String getDescription() {
		return _description;
	}

	public Show setDescription(String description) {
		// Empty descriptions are stored as null, so callers test a single absent value.
		_description = StringUtil.isEmpty(description) ? null : description;
		return this;
	}

	public User getAuthor() {
		return _author;
	}

	public Show setAuthor(User author) {
		_author = author;
		return this;
	}

	/**
	 * Tests each field only for null. The contact setters store empty input as null, so blank
	 * values do not make this true.
	 */
	public boolean hasContacts() {
		return _email != null || _websiteUrl != null || _facebookUrl != null || _twitterName != null || _skypeName != null || _telephoneNumber != null || _smsNumber != null;
	}

	public String getWebsiteUrl() {
		return _websiteUrl;
	}

	public Show setWebsiteUrl(String websiteUrl) {
		_websiteUrl = StringUtil.isEmpty(websiteUrl) ? null : websiteUrl;
		return this;
	}

	public String getEmail() {
		return _email;
	}

	public Show setEmail(String email) {
		_email = StringUtil.isEmpty(email) ? null : email;
		return this;
	}

	public String getFacebookUrl() {
		return _facebookUrl;
	}

	public Show setFacebookUrl(String facebookUrl) {
		_facebookUrl = StringUtil.isEmpty(facebookUrl) ? null : facebookUrl;
		return this;
	}

	public String getTwitterName() {
		return _twitterName;
	}

	public Show setTwitterName(String twitterName) {
		_twitterName = StringUtil.isEmpty(twitterName) ? null : twitterName;
		return this;
	}
	
	public Show setSkypeName(String skypeName) {
		_skypeName = StringUtil.isEmpty(skypeName) ? null : skypeName;
		return this;
	}
	
	public String getSkypeName() {
		return _skypeName;
	}
	
	public Show setSmsNumber(String smsNumber) {
		_smsNumber = StringUtil.isEmpty(smsNumber) ? null : smsNumber;
		return this;
	}
	
	public String getSmsNumber() {
		return _smsNumber;
	}
	
	public Show setTelephoneNumber(String telephoneNumber) {
		_telephoneNumber = StringUtil.isEmpty(telephoneNumber) ? null : telephoneNumber;
		return this;
	}
	
	public String getTelephoneNumber() {
		return _telephoneNumber;
	}
	
	public String getImageOriginalUrl() {
		return _imageOriginalUrl;
	}
	
	public Show setImageOriginalUrl(String imageOriginalUrl) {
		_imageOriginalUrl = imageOriginalUrl;
		return this;
	}

	public int getAuthorId() {
		return _authorId;
	}
	
	public Show setAuthorId(int authorId) {
		_authorId = authorId;
		return this;
	}

	public String getFavoriteLastEpisodeAt() {
		return _lastEpisodeAt;
	}
	
	public Date getFavoriteLastEpisodeAtDate() {
		// Parsed again on every call from the stored string through
		// FormatUtil.parseISODateTimeUTC; null when no timestamp is stored.
		return _lastEpisodeAt != null ? FormatUtil.parseISODateTimeUTC(_lastEpisodeAt) : null;
	}
	
	public Show setFavoritedLastEpisodeAt(String lastEpisodeAt) {
		_lastEpisodeAt = lastEpisodeAt;
		return this;
	}
	
	public String getEpisodesSorting() {
		return _episodesSorting;
	}
	
	public Show setEpisodesSorting(String sorting) {
		_episodesSorting = sorting;
		return this;
	}
	
	public String getOverrideEpisodesSorting() {
		return _overrideEpisodesSorting;
	}
	
	public Show setOverrideEpisodesSorting(String sorting) {
		_overrideEpisodesSorting = sorting;
		return this;
	}
	
	/**
	 * True only when both values are set and differ. With episodesSorting "newest" and the
	 * override "oldest" it returns true; if either is null it returns false.
	 */
	public boolean isEpisodesSortingReversed() {
		if (_episodesSorting == null || _overrideEpisodesSorting == null) {
			return false;
		}
		
		return !_episodesSorting.equals(_overrideEpisodesSorting);
	}
	
	/**
	 * The override wins when present, else the show's own sorting; null only when both are null.
	 */
	public String getUserEpisodesSorting() {
		return _overrideEpisodesSorting != null ? _overrideEpisodesSorting : _episodesSorting;
	}
	
	public ShowCategory getCategory() {
		return _category;
	}
	
	public Show setCategory(ShowCategory category) {
		_category = category;
		return this;
	}
	
	public int getListenableEpisodesCount(){
		return _listenableEpisodesCount;
	}
	
	public Show setListenableEpisodesCount(int count){
		_listenableEpisodesCount = count;
		return this;
	}
	
	public int getEditableEpisodesCount() {
		return _editableEpisodesCount;
	}
	
	public Show setEditableEpisodesCount(int count){
		_editableEpisodesCount = count;
		return this;
	}
	
	public String getIhrStatus() {
		return _ihrStatus;
	}

	public Show setIhrStatus(String status) {
		_ihrStatus = status;
		return this;
	}
	
	public String getLanguage() {
		return _language;
	}

	public Show setLanguage(String language) {
		_language = language;
		return this;
	}

	public String getFacebookPageId() {
		return _facebookPageId;
	}

	public Show setFacebookPageId(String facebookPageId) {
		_facebookPageId = facebookPageId;
		return this;
	}
	
	public String getFacebookPageName() {
		return _facebookPageName;
	}

	public Show setFacebookPageName(String facebookPageName) {
		_facebookPageName = facebookPageName;
		return this;
	}

	public String getNextEpisodeSuggestedTitle() {
		return _nextEpisodeSuggestedTitle;
	}
	
	public Show setNextEpisodeSuggestedTitle(String nextEpisodeSuggestedTitle) {
		_nextEpisodeSuggestedTitle = nextEpisodeSuggestedTitle;
		return this;
	}

	public String toString() {
		return "{ Show #" + _showId + " }";
	}
	
	public boolean isIhrApproved() {
		return ObjectUtil.safeEquals(this._ihrStatus, IhrStatus.APPROVED.name());
	}
}
