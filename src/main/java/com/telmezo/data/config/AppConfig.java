/*
 * Holds the settings an app build needs to reach its backend and outside services: identifiers,
 * base URLs, keys and on/off flags for crash reporting, analytics and events. An instance is
 * filled either by the deprecated all-arguments constructor or by chaining the setters, each of
 * which stores one value or a related group and returns the same object. Most getters hand back
 * the stored value as is, but the API app secret and Twitter consumer secret are converted by
 * StringUtil on every read. The user agent is built lazily by the subclass, which must also supply
 * the referrer.
 */
package com.telmezo.data.config;

import com.telmezo.data.util.StringUtil;

public abstract class AppConfig {
    
	/**
	 * Properties
	 */
    private String  _userAgent;
    /**
     * Written by setAppPackageName and read by getAppPackageName; no other member touches it.
     */
    private String  _storeAppId;
    private String  _apiAppId;
    /**
     * Kept exactly as passed in; getApiAppSecret converts it through StringUtil on each read, so
     * the setter must receive the value in the form that conversion expects.
     */
    private String  _apiAppSecret;
    private String  _apiBaseUrl;
    private String  _wwwBaseUrl;
    private String  _adsBaseUrl;
    private String  _pusherAppKey;
    private String  _hockeyAppId;
    /**
     * Every boolean flag starts false, so an object built with the no-argument constructor has
     * crash reporting, analytics and event flags off until the matching setter runs.
     */
    private boolean _crashReportingEnabled    = false;
    private boolean _hockeyAppUpdateEnabled   = false;
    private String  _facebookAppId;
    private boolean _facebookEventsEnabled    = false;
    private String  _googleClientId;
    private String  _twitterConsumerKey;
    private String  _twitterConsumerSecret;
    private String  _gaTrackingId;
    private boolean _analyticsEnabled         = false;
    private boolean _firebaseEventsEnabled    = false;
    
    private String  _appVersion;
    private String  _appCodename;
    private String  _appBuildNumber;
    private String  _appRelaseDate;
    private String  _deviceType;
    
    @Deprecated
    public AppConfig(
            String appPackageName,
            String appCodename, 
            String appVersion,
            String appBuildNumber,
            String appRelaseDate,
            String apiAppId,
            String apiAppSecret,
            String apiBaseUrl,
            String wwwBaseUrl,
            String adsBaseUrl,
            String pusherAppKey,
            String hockeyAppId,
            boolean crashReportingEnabled,
            boolean hockeyAppUpdateEnabled,
            String facebookAppId,
            boolean facebookEventsEnabled,
            String googleClientId,
            String twitterConsumerKey,
            String twitterConsumerSecret,
            String gaTrackingId,
            boolean analyticsEnabled,
            String deviceType,
            boolean firebaseEventsEnabled) {
    	
    	// Runs the empty constructor, then applies every argument through one fluent chain on the
    	// same object; this works because each setter returns this, and the order does not matter
    	// since no two setters write the same field.
    	this();
        setAppPackageName(appPackageName)
        .setAppCodename(appCodename)
        .setAppVersion(appVersion)
        .setAppBuildNumber(appBuildNumber)
        .setAppRelaseDate(appRelaseDate)
        .setApiAppId(apiAppId)
        .setApiAppSecret(apiAppSecret)
        .setApiBaseUrl(apiBaseUrl)
        .setWwwBaseUrl(wwwBaseUrl)
        .setAdsBaseUrl(adsBaseUrl)
        .setPusherAppKey(pusherAppKey)
        .setHockeyApp(hockeyAppId, crashReportingEnabled, hockeyAppUpdateEnabled)
        .setFacebookAppId(facebookAppId)
        .setFacebookEventsEnabled(facebookEventsEnabled)
        .setGoogleClientId(googleClientId)
        .setTwitterConsumer(twitterConsumerKey, twitterConsumerSecret)
        .setGoogleAnalytics(gaTrackingId, analyticsEnabled)
        .setDeviceType(deviceType)
        .setFirebaseEventsEnabled(firebaseEventsEnabled);
    }
    
    /**
     * Constructor
     */
    public AppConfig() {
        
    }
    
    /**
     * App package name
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setAppPackageName(String appPackageName) {
        // T is chosen by the caller's context: assigning the result to a subclass type S makes the
        // unchecked cast target S, which succeeds only if this object really is an S and otherwise
        // throws ClassCastException at the call site; inside a chain T falls back to AppConfig.
        _storeAppId = appPackageName;

        return (T)this;
    }
    
    public String getAppPackageName() {
        return _storeAppId;
    }
    
    /**
     * API App id
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setApiAppId(String apiAppId) {
        _apiAppId = apiAppId;
        
        return (T)this;
    }
    
    public String getApiAppId() {
        return _apiAppId;
    }
    
    /**
     * API App secret
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setApiAppSecret(String apiAppSecret) {
        _apiAppSecret = apiAppSecret;
        
        return (T)this;
    }
    
    public String getApiAppSecret() {
        // Converted anew on every call rather than cached, so a later setApiAppSecret is seen at
        // once; behaviour on a null stored value depends on StringUtil.
        return StringUtil.deobfuscate(_apiAppSecret);
    }
    
    /**
     * App codename
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setAppCodename(String appCodename) {
    	_appCodename = appCodename;
    	
    	return (T)this;
    }
    
    public String getAppCodename() {
        return _appCodename;	
    }
    
    /**
     * App version
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setAppVersion(String appVersion) {
        _appVersion = appVersion;
        
        return (T)this;
    }
    
    public String getAppVersion() {
        return _appVersion;	
    }
    
    /**
     * App build number
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setAppBuildNumber(String appBuildNumber) {
        _appBuildNumber = appBuildNumber;
        
        return (T)this;
    }
    
    public String getAppBuildNumber() {
        return _appBuildNumber;
    }
    
    /**
     * App release date
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setAppRelaseDate(String appRelaseDate) {
        _appRelaseDate = appRelaseDate;
        
        return (T)this;
    }
    
    public String getAppReleaseDate() {
        return _appRelaseDate;
    }
    
    /**
     * App API base url
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setApiBaseUrl(String apiBaseUrl) {
        _apiBaseUrl = apiBaseUrl;
        
        return (T)this;
    }
    
    public String getApiBaseUrl() {
        return _apiBaseUrl;
    }
    
    /**
     * App Ad base url
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setAdsBaseUrl(String adsBaseUrl) {
        _adsBaseUrl = adsBaseUrl;
        
        return (T)this;
    }
    
    public String getAdsBaseUrl() {
        return _adsBaseUrl;
    }
    
    /**
     * App WWW base url
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setWwwBaseUrl(String wwwBaseUrl) {
        _wwwBaseUrl = wwwBaseUrl;
        
        return (T)this;
    }
    
    public String getWwwBaseUrl() {
        return _wwwBaseUrl;
    }
    
    /**
     * Pusher app key
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setPusherAppKey(String pusherAppKey) {
        _pusherAppKey = pusherAppKey;
        
        return (T)this;
    }
    
    public String getPusherAppKey() {
        return _pusherAppKey;
    }

    /**
     * Hockey App Id
     */
	@SuppressWarnings("unchecked")
    @Deprecated
    public <T extends AppConfig> T setHockeyApp(String hockeyAppId, boolean crashReportingEnabled, boolean hockeyAppUpdateEnabled) {
        // The id and both flags are replaced together, so turning crash reporting on or off also
        // requires passing the id and the update flag again.
        _hockeyAppId = hockeyAppId;
        _crashReportingEnabled = crashReportingEnabled;
        _hockeyAppUpdateEnabled = hockeyAppUpdateEnabled;
        
        return (T)this;
    }
    
    @Deprecated
    public String getHockeyAppId() {
        return _hockeyAppId;
    }
    
    /**
     * Returns the flag last given to setHockeyApp, or false if it was never called.
     */
    public boolean isCrashReportingEnabled() {
        return _crashReportingEnabled;
    }

    /**
     * Facebook app id
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setFacebookAppId(String facebookAppId) {
        _facebookAppId = facebookAppId;
        
        return (T)this;
    }
    
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setFacebookEventsEnabled(boolean facebookEventsEnabled) {
        _facebookEventsEnabled = facebookEventsEnabled;
        
        return (T)this;
    }
	
    /**
     * Twitter consumer keys
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setTwitterConsumer(String twitterConsumerKey, String twitterConsumerSecret) {
        // Key and secret are always stored as a pair; calling this again replaces both.
        _twitterConsumerKey = twitterConsumerKey;
        _twitterConsumerSecret = twitterConsumerSecret;
        
        return (T)this;
    }
 
    /**
     * Twitter consumer key
     */
    public String getTwitterConsumerKey() {
        return _twitterConsumerKey;
    }
    
    /**
     * Twitter consumer secret
     */
    public String getTwitterConsumerSecret() {
        // Like getApiAppSecret, the stored value goes through StringUtil on each read, while
        // getTwitterConsumerKey returns its field unchanged.
        return StringUtil.deobfuscate(_twitterConsumerSecret);
    }
    
    /**
     * GOOGLE
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setGoogleClientId(String googleClientId) {
        _googleClientId = googleClientId;
        
        return (T)this;
    }
    
    /**
     * Google Analytics
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setGoogleAnalytics(String gaTrackingId, boolean analyticsEnabled) {
        // Id and flag are set together, but isAnalyticsEnabled reads only the flag, so it can
        // report true while the tracking id is null.
        _gaTrackingId = gaTrackingId;
        _analyticsEnabled = analyticsEnabled;
        
        return (T)this;
    }
    
    public String getGoogleAnalyticsTrackingId() {
        return _gaTrackingId;
    }
    
    public boolean isAnalyticsEnabled() {
        return _analyticsEnabled;
    }
    
    /**
     *  User agent
     */
    public String getUserAgent() {
        // Built on first use and then reused; if _createDefaultUserAgent returns null the field
        // stays null, so the next call builds it again.
        if (_userAgent == null) {
            _userAgent = _createDefaultUserAgent();
        }

        return _userAgent;
    }
    
    /**
     * Called only from getUserAgent, once per object as long as it returns a non-null value.
     */
    protected abstract String _createDefaultUserAgent();
    
    
    /**
     *  Firebase events
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setFirebaseEventsEnabled(boolean firebaseEventsEnabled) {
        _firebaseEventsEnabled = firebaseEventsEnabled;
        
        return (T)this;
    }
    
    
    /**
     * Device type
     */
	@SuppressWarnings("unchecked")
    public <T extends AppConfig> T setDeviceType(String deviceType) {
        // Stored unchanged; the deprecated constructor calls this after the analytics settings and
        // before the Firebase flag.
        _deviceType = deviceType;
        
        return (T)this;
    }
    
    public String getDeviceType() {
    	// Null until setDeviceType has been called, since neither constructor gives it a default.
    	return _deviceType;
    }
    
    /**
     * Referrer
     */
    public abstract String getReferrer();
}
