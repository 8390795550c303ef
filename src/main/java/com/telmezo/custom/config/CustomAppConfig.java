/*
 * Builds this app's AppConfig when constructed: identity values such as package name, codename,
 * version and build number are fixed in code, while endpoints and service keys come from string
 * resources through the given Context. It adds the realtime host and the numeric user app id, and
 * derives the referrer and the default user agent from the codename and that id.
 */
package com.telmezo.custom.config;

import android.content.Context;
import android.os.Build;

import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.config.AppConfig;

import java.util.Locale;

/**
 * The settings of this app: fixed facts plus the values of res/values/config.xml.
 */
public class CustomAppConfig extends AppConfig {

    /**
     * Also the suffix of the package name set below; it is the id used in the referrer and the
     * user agent.
     */
    private static final int USER_APP_ID = 52443;

    private final String _pusherHost;

    public CustomAppConfig(Context context) {
        _pusherHost = context.getString(R.string.config_pusher_host);
        // Each setter returns the config, which lets the whole setup run as one chain.
        setAppPackageName("com.telmezo.custom.prod.app_52443")
                .setAppCodename("customapp")
                .setAppVersion("5.4.3")
                .setAppBuildNumber("19003")
                .setAppRelaseDate("2019-06-17")
                .setApiBaseUrl(context.getString(R.string.config_api_base_url))
                .setWwwBaseUrl(context.getString(R.string.config_www_base_url))
                .setAdsBaseUrl(context.getString(R.string.config_ads_base_url))
                .setApiAppId(context.getString(R.string.config_api_app_id))
                .setApiAppSecret(context.getString(R.string.config_api_app_secret))
                .setPusherAppKey(context.getString(R.string.config_pusher_app_key))
                .setHockeyApp(context.getString(R.string.config_hockeyapp_id), true, false)
                .setFacebookAppId(context.getString(R.string.config_facebook_app_id))
                .setGoogleClientId(context.getString(R.string.config_google_client_id))
                .setTwitterConsumer(context.getString(R.string.config_twitter_consumer_key), context.getString(R.string.config_twitter_consumer_secret))
                .setGoogleAnalytics(context.getString(R.string.config_ga_tracking_id), true);
    }

    /**
     * host:port of the chat's realtime websocket (Pusher protocol, not TLS).
     */
    public String getPusherHost() {
        return _pusherHost;
    }

    public int getUserAppId() {
        return USER_APP_ID;
    }

    @Override
    public String getReferrer() {
        // With the values set above this gives "customapp_52443".
        return getAppCodename() + "_" + USER_APP_ID;
    }

    @Override
    protected String _createDefaultUserAgent() {
        // Locale.US keeps the %d id in ASCII digits whatever the device locale; version 5.4.3,
        // codename customapp, id 52443 and build 19003 fill the first four slots, followed by the
        // OS release, manufacturer and model.
        return String.format(Locale.US, "Telmezo/%s (%s %d; build %s; Android %s; %s %s)",
                getAppVersion(), getAppCodename(), USER_APP_ID, getAppBuildNumber(),
                Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }
}
