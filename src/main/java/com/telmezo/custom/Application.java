/*
 * Sets up process-wide state before any activity runs. It configures Logback to write to a rolling
 * file and to logcat, installs an RxJava error handler, and builds the Dagger component, which
 * then injects this object. The injected services are then used to record install state, log
 * device and user details, set up the Facebook and Twitter SDKs, keep the notifications service
 * bound, schedule hourly background fetches and publish a startup event. The component and the
 * application context sit in static fields so other classes reach them through injector(). Logging
 * comes first so later steps can log, and injection must come before any step that reads an
 * @Inject field.
 */
package com.telmezo.custom;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.facebook.FacebookSdk;
import com.telmezo.custom.analytics.KeepAliveTracker;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.dagger.ApplicationComponent;
import com.telmezo.custom.dagger.ApplicationModule;
import com.telmezo.custom.dagger.ContextModule;
import com.telmezo.custom.dagger.DaggerApplicationComponent;
import com.telmezo.custom.dagger.NetworkModule;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.preferences.CustomAppPreferencesManager;
import com.telmezo.custom.support.HockeyAppClient;
import com.telmezo.custom.system.SystemNotificationsService;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.collections.history.PlayedEpisodesManager;
import com.telmezo.data.events.ApplicationStartedEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.fcm.FcmManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.User;
import com.telmezo.data.playback.PlaybackPersistencyManager;
import com.telmezo.data.statistics.StatisticsManager;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

public class Application extends android.app.Application {

    /**
     * Set at the start of onCreate; _logAppStartup reads resources through this field, so it must
     * be assigned before that call.
     */
    private static Context context;

    /**
     * Global Dagger component; null until setInjector runs, and while null injector() throws.
     */
    private static ApplicationComponent appComponent;

    /**
     * Both are computed by _initApplicationLifecycle and then sent in the startup event at the end
     * of onCreate, so that method must run first.
     */
    private boolean _isNewInstall;
    private long _installTimestamp;

    // Dagger injected props
    @Inject CustomAppPreferencesManager _preferencesManager;
    /**
     * These fields are filled by inject(this) inside setInjector; before that call they are null,
     * so nothing earlier in onCreate may touch them.
     */
    @Inject CustomAppConfig _appConfig;
    @Inject PlaybackPersistencyManager _playbackPersistency;
    @Inject KeepAliveTracker _keepAliveTracker;
    @Inject EventBus _bus;
    @Inject FcmManager _fcmManager;
    @Inject DataManager _dataManager;
    @Inject StatisticsManager _statisticsManager;
    @Inject UserManager _userManager;
    @Inject PlayedEpisodesManager _playedEpisodesManager;
    @Inject HockeyAppClient _hockeyApp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that _logAppStartup, which reads the static context,
        // finds it set.
        Application.context = getApplicationContext();

        // The same logs directory is handed to the file appender and to ApplicationModule, so both
        // work with one directory.
        File dirLogs = new File(getApplicationContext().getFilesDir(), "logs");

        // Init logging
        _initLogging(dirLogs);

        // Error handler (prevents uncaught exceptions in RxJava thread)
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // Ignore interrupted I/O
                if (e instanceof InterruptedIOException) {
                    // Interrupted I/O is dropped silently; every other error reaching this handler
                    // is logged with its stack trace and goes no further.
                    return;
                }

                LoggerFactory.getLogger(Application.class).error("Unhandled exception: " + e.getMessage(), e);
            }
        });

        // Setup dependency injection
        ApplicationComponent appComponent = DaggerApplicationComponent.builder()
                .contextModule(new ContextModule(this))
                .networkModule(new NetworkModule(this))
                .applicationModule(new ApplicationModule(this, dirLogs))
                .build();

        // Must run before the steps below, since each of them reads injected fields such as
        // _preferencesManager, _userManager, _appConfig, _bus and _hockeyApp.
        setInjector(appComponent);

        // Init application lifecycle
        _initApplicationLifecycle();

        // Log app startup
        _logAppStartup();

        // Init Facebook
        _initFacebook(_appConfig);

        // Init Twitter
        _initTwitter(_appConfig);

        // Ensure system notification service is always bound
        // so that it will be never stopped.
        Intent systemNotificationsService = new Intent(this, SystemNotificationsService.class);
        // The connection callbacks ignore the binder; the binding is held only for its effect on
        // the service's lifetime, and nothing in this class unbinds it.
        bindService(systemNotificationsService, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Do nothing
            }

            public void onServiceDisconnected(ComponentName name) {
                // Do nothing
            }
        }, Context.BIND_AUTO_CREATE);

        // Periodic background fetch, whenever a network is there (played episodes sync on it)
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling under the fixed JOB_ID replaces any job already registered with that id, so
        // running this on every start keeps one hourly job instead of piling up copies.
        jobScheduler.schedule(new JobInfo.Builder(BackgroundFetchService.JOB_ID, new ComponentName(this, BackgroundFetchService.class))
                .setPeriodic(TimeUnit.HOURS.toMillis(1))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());

        // Notify the application has started
        _bus.publish(EventQueues.APPLICATION_STARTED, ApplicationStartedEvent.started(_isNewInstall, _installTimestamp, 0));

        // HockeyApp crash check
        _hockeyApp.checkForCrashes();
    }

    /**
     * Called by other classes, such as activities, to inject themselves; throws
     * IllegalStateException if reached before onCreate has called setInjector.
     */
    public static ApplicationComponent injector() {
        if (appComponent == null) {
            throw new IllegalStateException("Global app injector should be initialised in onCreate()");
        }

        return appComponent;
    }

    /**
     * Publishes the component globally and injects this instance; calling it again swaps the
     * component for every later injector() caller and re-injects the fields, logging a warning.
     */
    public void setInjector(ApplicationComponent appComponent) {
        if (Application.appComponent != null) {
            LoggerFactory.getLogger(Application.class).warn("Replacing injector");
        }

        Application.appComponent = appComponent;
        Application.appComponent.inject(this);
    }

    private void _initLogging(File dirLogs) {
        // Initializes LogBack ROOT logger, by removing the default console appender
        // and adding:
        // - File appender
        // - Logcat appender
        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        // reset() clears whatever configuration Logback loaded on its own, so the appenders and
        // levels set below are the only ones in effect.
        loggerContext.reset();

        // Encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%date{ISO8601} [%thread] %-5level %logger{20} - %msg%n");
        // The context is set and the encoder started before the file appender is given it.
        encoder.start();

        // File appender
        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(1);
        // With both the minimum and maximum index at 1, a rollover deletes the old log.1.txt,
        // renames log.0.txt to log.1.txt and starts a fresh log.0.txt. Only those two files ever
        // exist.
        rollingPolicy.setFileNamePattern(new File(dirLogs, "log.%i.txt").getAbsolutePath());
        rollingPolicy.setContext(loggerContext);
        // The rolling policy takes the active file name from its parent appender, so the parent
        // link is set before the policy starts.
        rollingPolicy.setParent(fileAppender);

        SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy("250KB"); // Max file size is 250KB x 2 files
        triggeringPolicy.setContext(loggerContext);

        fileAppender.setContext(loggerContext);
        fileAppender.setFile(new File(dirLogs, "log.0.txt").getAbsolutePath());
        fileAppender.setEncoder(encoder);
        fileAppender.setAppend(true);
        fileAppender.setPrudent(false);
        fileAppender.setTriggeringPolicy(triggeringPolicy);
        fileAppender.setRollingPolicy(rollingPolicy);

        // The policies are started before the appender that relies on them.
        rollingPolicy.start();
        triggeringPolicy.start();
        fileAppender.start();

        // Logcat appender
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(loggerContext);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        // The logcat pattern leaves out the date and level because logcat records both for each
        // entry on its own.
        LogcatAppender logcatAppender = new ch.qos.logback.classic.android.LogcatAppender();
        logcatAppender.setContext(loggerContext);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // Configure minimum logging levels
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.telmezo")).setLevel(Level.INFO);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.telmezo.data.http")).setLevel(Level.WARN);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.pusher")).setLevel(Level.INFO);

        // Add appenders
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Attached to the root logger, so every logger reaches both appenders. The more specific
        // names set just above override broader ones, so HTTP logging sits at WARN while the rest
        // of com.telmezo is at INFO.
        rootLogger.addAppender(fileAppender);
        rootLogger.addAppender(logcatAppender);
    }

    /**
     * An install UUID in preferences marks an existing install: the saved timestamp is reused and
     * refreshInstallUUIDIfNeeded decides whether to renew the UUID. Without one, this run counts
     * as a new install, and a random UUID and the current time are saved.
     */
    private void _initApplicationLifecycle() {
        if (_preferencesManager.getInstallUUID() != null) {
            _isNewInstall = false;
            _installTimestamp = _preferencesManager.getInstallTimestamp();

            _preferencesManager.refreshInstallUUIDIfNeeded();
        } else {
            _isNewInstall = true;
            _installTimestamp = System.currentTimeMillis();

            _preferencesManager.setInstallUUID(UUID.randomUUID().toString(), _installTimestamp);
            _preferencesManager.setInstallTimestamp(_installTimestamp);
        }
    }

    /**
     * Writes three INFO lines after the banner: app details, device details and the signed-in
     * user, if any.
     */
    private void _logAppStartup() {
        org.slf4j.Logger logger = LoggerFactory.getLogger(Application.class);
        logger.info("--- APPLICATION STARTUP ---");

        // Log app info
        logger.info("App:      com.telmezo.custom.prod.app_52443, name = 5.4.3, code = 19003, date = 2019-06-17");

        // Log device info
        DisplayMetrics displayMetrics = null;

        // If resources are unavailable, the screen part of the device line prints N/A instead of
        // failing.
        if (context.getResources() != null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }

        Runtime runtime = Runtime.getRuntime();

        // Memory is the heap limit in whole MB; for example, a maxMemory of 268435456 bytes gives
        // 268435456 / 1024 / 1024 = 256MB. The time zone is printed as its id plus its short
        // standard-time name in US English.
        logger.info("Device:   brand = " + Build.BRAND + ", model = " + Build.MODEL + ", product = " + Build.PRODUCT + ", memory = " + (runtime != null ? (runtime.maxMemory() / 1024 / 1024) + "MB" : "N/A") + ", screen = " + (displayMetrics != null ? +displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + " @" + displayMetrics.density + "x " + displayMetrics.densityDpi + "dpi" : "N/A") + ", api level = " + Build.VERSION.SDK_INT + ", version = " + Build.VERSION.RELEASE + ", arch = "+ Build.CPU_ABI + " / " + Build.CPU_ABI2 + ", locale = " + Locale.getDefault().toString() + ", timezone = " + TimeZone.getDefault().getID() + " " + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US));

        // Log user info (if authenticated)
        User user = _userManager.getLoggedUser();

        // A null user from _userManager means no one is signed in, so only the authenticated flag
        // is logged.
        if (user == null) {
            logger.info("User:     authenticated = false");
        } else {
            logger.info("User:     authenticated = true, user_id = " + user.getUserId() + ", fullname = " + user.getFullname() + ", plan = " + user.getPlan());
        }
    }

    private void _initFacebook(CustomAppConfig appConfig) {
        // Pins the Graph API version used by the Facebook SDK's requests.
        FacebookSdk.setGraphApiVersion("v3.1");
    }

    private void _initTwitter(CustomAppConfig appConfig) {
        TwitterConfig.Builder builder = new TwitterConfig.Builder(this);

        // The consumer key and secret are read from the injected app config.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(appConfig.getTwitterConsumerKey(), appConfig.getTwitterConsumerSecret());
        builder.twitterAuthConfig(authConfig);

        com.twitter.sdk.android.core.Logger twitterLogger = new DefaultLogger();
        builder
                .logger(twitterLogger)
                .debug(false);

        // Debug output is off, and Twitter.initialize applies the built configuration for the
        // whole process.
        Twitter.initialize(builder.build());
    }
}
