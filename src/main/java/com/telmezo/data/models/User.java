/*
 * Holds one user's profile, linked social accounts and feature flags as a mutable bean whose
 * identity is the final id given to the constructor. equals and hashCode use only that id. Derived
 * checks read stored fields: the plan for pro status, the kind for producer status, UserFeatures
 * and EpidemicSound for feature flags, and the terms URL for pending acceptance. Some setters
 * return the instance for chaining while others return void. Unlike Show, the contact setters
 * store values unchanged.
 */
package com.telmezo.data.models;

import com.telmezo.data.util.ArrayUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * Data for a user.
 */
public class User implements Serializable {
	
	static final long serialVersionUID = 1L;

	/**
	 * Compared ignoring case in isProducer.
	 */
	public static final String KIND_PRODUCER = "producer";
	public static final String KIND_LISTENER = "listener";
	
	/**
	 * isPro treats every non-null plan other than this one, ignoring case, as pro.
	 */
	public static final String PLAN_BASIC = "basic";

	// Max length of a user full name
	public static final int FULLNAME_MAX_LENGTH = 30;

	// Max length of a user description
	public static final int DESCRIPTION_MAX_LENGTH = 180;
	
	// Values of user gender
	public static final String GENDER_MALE = "MALE";
	public static final String GENDER_FEMALE = "FEMALE";
	
	/**
	 * Permission names to pass to hasFacebookPermission, which looks them up in the stored
	 * permission array.
	 */
	public static final String FB_PERMISSION_PUBLIC_PROFILE = "public_profile";
	public static final String FB_PERMISSION_EMAIL = "email";
	public static final String FB_PERMISSION_MANAGE_PAGES = "manage_pages";
	public static final String FB_PERMISSION_PUBLISH_PAGES = "publish_pages";

	// Mandatory properties
	private final int _user_id;

	// Optional properties
	private String _fullname;
	private String _siteUrl;
	private String _description;
	private String _twitterUsername;
	private String _contactEmail;
	private String _websiteUrl;
	private String _facebookPermalink;
	private String _imageOriginalUrl;
	private String _kind;
	private String _gender;
	private String _birthday;
	private UserFeatures _features;
	private String _plan;
	private int _followersCount;
	private int _followingsCount;
	private boolean _isFollowingYou;
	private boolean _youAreFollowing;
	private boolean _verified;
	/**
	 * Boxed so an unset occupation can stay null.
	 */
	private Integer _occupationId;
	private String _location;
	private boolean _facebookConnected;
	/**
	 * Permissions granted on the connected Facebook account; the setter keeps the array reference
	 * it is given.
	 */
	private String[] _facebookPermissions;
	private String _facebookUserId;
	private String _facebookPageId;
	private String _facebookPageName;
	private boolean _twitterConnected;
	private boolean _youtubeConnected;
	private String _acceptLatestTosUrl;
	private EpidemicSound _epidemicsound;
	
	public User(int userId) {
		_user_id = userId;
	}
	
	public int getUserId(){
		return _user_id;
	}
	
	public User setFullname(String fullname){
		_fullname = fullname;
		return this;
	}
	
	public String getFullname(){
		return _fullname;
	}
	
	public String getSiteUrl(){
		return _siteUrl;
	}
	
	/**
	 * Returns void, unlike the fluent setters, so it cannot be chained.
	 */
	public void setSiteUrl(String siteUrl){
		_siteUrl = siteUrl;
	}
	
	public void setDescription(String description) {
		_description = description;
	}

	public String getDescription() {
		return _description;
	}
	
	public void setTwitterUsername(String twitterName) {
		_twitterUsername = twitterName;
	}

	public String getTwitterUsername() {
		return _twitterUsername;		
	}
	
	public String getContactEmail() {
		return _contactEmail;
	}
	
	public void setContactEmail(String contactEmail) {
		_contactEmail = contactEmail;
	}
	
	public String getWebsiteUrl() {
		return _websiteUrl;
	}
	
	public void setWebsiteUrl(String websiteUrl) {
		_websiteUrl = websiteUrl;
	}

	public void setFacebookPermalink(String facebookPermalink) {
		_facebookPermalink = facebookPermalink;
	}

	public String getFacebookPermalink() {
		return _facebookPermalink;
	}
	
	public String getPlan() {
		return _plan;
	}
	
	public User setPlan(String plan) {
		_plan = plan;
		return this;
	}
	
	/**
	 * A null plan is not pro. "Basic" matches PLAN_BASIC ignoring case and gives false; any other
	 * value gives true.
	 */
	public boolean isPro() {
		if (getPlan() == null) {
			return false;
		}
		
		return !User.PLAN_BASIC.equalsIgnoreCase(getPlan());
	}

	/**
	 * Tests each field only for null. These setters keep empty strings, so an empty value still
	 * counts as a contact here.
	 */
	public boolean hasContacts() {
		return _contactEmail != null || _websiteUrl != null || _facebookPermalink != null || _twitterUsername != null;
	}
	
	public int getFollowersCount() {
		return _followersCount;
	}
	
	public void setFollowersCount(int count) {
		_followersCount = count;
	}
	
	public int getFollowingsCount() {
		return _followingsCount;
	}
	
	public void setFollowingsCount(int count) {
		_followingsCount = count;
	}
	
	public User setImageOriginalUrl(String imageOriginalUrl) {
		_imageOriginalUrl = imageOriginalUrl;
		return this;
	}
	
	public String getImageOriginalUrl() {
		return _imageOriginalUrl;
	}

	public String getKind() {
		return _kind;
	}
	
	public User setKind(String kind){
		_kind = kind;
		return this;
	}
	
	/**
	 * A null kind gives false; otherwise the kind is matched against KIND_PRODUCER ignoring case,
	 * so "Producer" also qualifies.
	 */
	public boolean isProducer() {
		return this.getKind() != null && this.getKind().equalsIgnoreCase(User.KIND_PRODUCER);
	}
	
	/**
	 * Set user gender
	 * Eligible values are defined in GENDER_MALE and GENDER_FEMALE constants.
	 */
	public User setGender(String gender) {
		_gender = gender;
		return this;
	}
	
	/**
	 * Get user gender as a GENDER_MALE or GENDER_FEMALE value
	 */
	public String getGender() {
		return _gender;
	}
	
	public User setBirthday(String birthday) {
		_birthday = birthday;
		return this;
	}
	
	public String getBirthday() {
		return _birthday;
	}
	
	public boolean isFollowingYou() {
		return _isFollowingYou;
	}
	
	public void setIsFollowingYou(boolean isFollowingYou){
		_isFollowingYou = isFollowingYou;
	}
	
	public boolean getYouAreFollowing(){
		return _youAreFollowing;
	}

	public void setYouAreFollowing(boolean youAreFollowing){
		_youAreFollowing = youAreFollowing;
	}
	
	public boolean isVerified() {
		return _verified;
	}

	public User setVerified(boolean verified) {
		this._verified = verified;
		return this;
	}
	
	public UserFeatures getFeatures() {
		return _features;
	}
	
	public User setFeatures(UserFeatures features) {
		_features = features;
		return this;
	}
	
	public User setOccupationId(Integer occupationId) {
		_occupationId = occupationId;
		return this;
	}
	
	public Integer getOccupationId() {
		return _occupationId;
	}
	
	public User setLocation(String location) {
		_location = location;
		return this;
	}
	
	public String getLocation() {
		return _location;
	}
	
	public User setEpidemicSound(EpidemicSound epidemicsound) {
		_epidemicsound = epidemicsound;
		return this;
	}
	
	public EpidemicSound getEpidemicSound() {
		return _epidemicsound;
	}
	
	/**
	 * A missing EpidemicSound object means the feature is off; otherwise the answer comes from its
	 * own isEnabled flag.
	 */
	public boolean isEpidemicSoundEnabled() {
		if (_epidemicsound == null) {
			return false;
		}
		
		return _epidemicsound.isEnabled();
	}
	
	public boolean isFacebookConnected() {
		return _facebookConnected;
	}
	
	public User setFacebookConnected(boolean facebookConnected) {
		_facebookConnected = facebookConnected;
		return this;
	}
	
	/**
	 * Membership is decided by ArrayUtil.contains over the stored array; pass one of the
	 * FB_PERMISSION constants.
	 */
	public boolean hasFacebookPermission(String permission) {
		return ArrayUtil.contains(_facebookPermissions, permission);
	}

	public String[] getFacebookPermissions() {
		return _facebookPermissions;
	}

	public User setFacebookPermissions(String[] permissions) {
		_facebookPermissions = permissions;
		return this;
	}

	public String getFacebookUserId() {
		return _facebookUserId;
	}

	public User setFacebookUserId(String facebookUserId) {
		_facebookUserId = facebookUserId;
		return this;
	}

	public boolean isTwitterConnected() {
		return _twitterConnected;
	}
	
	public User setTwitterConnected(boolean twitterConnected) {
		_twitterConnected = twitterConnected;
		return this;
	}

	public boolean isYoutubeConnected() {
		return _youtubeConnected;
	}
	
	public User setYoutubeConnected(boolean youtubeConnected) {
		_youtubeConnected = youtubeConnected;
		return this;
	}
	
	public String getAcceptLatestTosUrl() {
		return _acceptLatestTosUrl;
	}
	
	public User setAcceptLatestTosUrl(String acceptLatestTosUrl) {
		_acceptLatestTosUrl = acceptLatestTosUrl;
		return this;
	}

	/**
	 * A stored URL signals that newer terms await acceptance; setting it to null clears the
	 * requirement.
	 */
	public boolean shouldAcceptLatestTos() {
		return _acceptLatestTosUrl != null;
	}
	
	/**
	 * True as soon as any one of the three connection flags is set.
	 */
	public boolean isSocialConnected() {
		return isFacebookConnected() || isTwitterConnected() || isYoutubeConnected();
	}

	public String getFacebookPageId() {
		return this._facebookPageId;
	}

	public User setFacebookPageId(String pageId) {
		this._facebookPageId = pageId;
		return this;
	}
	
	public String getFacebookPageName() {
		return this._facebookPageName;
	}

	public User setFacebookPageName(String pageName) {
		this._facebookPageName = pageName;
		return this;
	}
	
	/**
	 * A missing features object means no talent status; otherwise the flag comes from
	 * UserFeatures.
	 */
	public boolean isIhrTalent() {
		if (_features == null) {
			return false;
		}
		
		return this._features.isIHRTalentEnabled();
	}

	@Override
	public boolean equals(Object user) {
		// The instanceof check also rejects null, then equality falls to the id comparison.
		if (user instanceof User == false){
			return false;
		}

		return this.equals((User)user);
	}
	
	public boolean equals(User user) {
		if (user == null){
			return false;
		}

		return this.getUserId() == user.getUserId();
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which looks only at the id.
		return _user_id;
	}
	
	@Override
	public String toString() {
		// Locale.US keeps the %d output in ASCII digits whatever the default locale is.
		return String.format(Locale.US, "User (id: %d, fullname: %s)", _user_id, _fullname);
	}
}
