/*
 * Drives the playback notification for a notification service. It builds a media notification with
 * previous, play/pause and next buttons from the playback manager's state, turns taps on those
 * buttons back into playback commands, and keeps the notification current by listening to playback
 * session events. onCreate must run first: it injects dependencies, creates the pending intents
 * the builder attaches, shows or hides the notification for the current state and subscribes to
 * the event bus. onIntent maps each action string to a playback call, and onDestroy disposes the
 * subscription before the base class tears down.
 */
package com.telmezo.custom.system.modules;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.telmezo.custom.Application;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.playback.PlaybackMediaSessionManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.system.SystemNotificationsService;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackSessionStateChangeEvent;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

public class PlaybackSystemNotificationModule extends BaseSystemNotificationModule {

    /**
     * These injected fields stay null until onCreate runs the injector, so the constructor and
     * anything called before onCreate must not touch them.
     */
    @Inject
    EventBus _bus;

    @Inject
    DataManager _dataManager;

    @Inject
    PlaybackManager _playbackManager;

    @Inject
    PlaybackMediaSessionManager _playbackMediaSessionManager;

    @Inject
    ImageLoader _imageLoader;

    /**
     * All five share request code 0 and differ only by intent action, which is enough for Android
     * to keep them as separate pending intents; FLAG_UPDATE_CURRENT reuses an existing one if the
     * module is created again.
     */
    private PendingIntent _pauseIntent;
    private PendingIntent _playIntent;
    private PendingIntent _previousIntent;
    private PendingIntent _nextIntent;
    private PendingIntent _openIntent;
    private Disposable _subscription;

    public PlaybackSystemNotificationModule(SystemNotificationsService service, String channelId, int notificationId, ImageLoader imageLoader) {
        super(
                service,
                channelId,
                notificationId,
                imageLoader,
                R.drawable.player_mini_placeholder_48dp
        );
    }

    // *******************************************************************************************
    // Lifecycle
    // *******************************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();

        // Inject module dependencies
        Application.injector().inject(this);

        // Create pending intents for each action
        _pauseIntent = PendingIntent.getService(getService(), 0, new Intent("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_PAUSE", null, getService(), getServiceClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        _playIntent = PendingIntent.getService(getService(), 0, new Intent("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_PLAY", null, getService(), getServiceClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        _previousIntent = PendingIntent.getService(getService(), 0, new Intent("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_PREV", null, getService(), getServiceClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        _nextIntent = PendingIntent.getService(getService(), 0, new Intent("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_NEXT", null, getService(), getServiceClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        _openIntent = PendingIntent.getService(getService(), 0, new Intent("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_OPEN", null, getService(), getServiceClass()), PendingIntent.FLAG_UPDATE_CURRENT);

        // Start notification
        if (_playbackManager.isPlaying()) {
            // If playback is already running when the module starts, the notification goes
            // straight to the foreground with the current image URL; otherwise it calls
            // exitForeground(true), the same call a STOPPED event makes.
            enterForeground(_createNotificationBuilder(), _playbackManager.getCurrentContentImageUrl());
        } else {
            exitForeground(true);
        }

        // Listen to playback events to update the notification when playback changes
        _subscription = _bus.queue(EventQueues.PLAYBACK_SESSION_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandlePlaybackSessionChange());
    }

    @Override
    public void onIntent(Intent intent, int flags, int startId) {
        super.onIntent(intent, flags, startId);

        // A null intent gives a null action, which matches no branch, so only the base handling
        // runs.
        String action = intent != null ? intent.getAction() : null;

        // These strings must stay identical to the ones in the pending intents built in onCreate,
        // or a tap reaches the service but no branch runs.
        if ("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_NEXT".equals(action)) {
            _playbackManager.moveNext();
        } else if ("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_PREV".equals(action)) {
            _playbackManager.movePrev();
        } else if ("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_PLAY".equals(action)) {
            _playbackManager.play();
        } else if ("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_PAUSE".equals(action)) {
            _playbackManager.pause();
        } else if ("com.telmezo.custom.prod.app_52443.PlaybackNotificationModule.PLAYBACK_ACTION_OPEN".equals(action)) {
            // OPEN is the content intent, so tapping the notification body opens the player
            // through the service.
            NavigationHelper.openPlayer(getService());
        }
    }

    @Override
    public void onDestroy() {
        // Disposing stops the bus events that onCreate subscribed to on the main thread, so no
        // handler rebuilds the notification once the base class is destroyed.
        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }

        super.onDestroy();
    }

    // *******************************************************************************************
    // Notification channel
    // *******************************************************************************************

    /**
     * Create notification channel.
     *
     * @return
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationChannel getNotificationChannel() {
        // Create the channel
        String channelId = getNotificationChannelId();
        String channelName = getResources().getString(R.string.notification_category_playback_name);
        String channelDescription = getResources().getString(R.string.notification_category_playback_description);
        // IMPORTANCE_LOW shows the channel's notifications without sound, which suits a player
        // notification that is rebuilt on every playback change.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

        // Configure channel
        channel.setDescription(channelDescription);

        return channel;
    }

    // *******************************************************************************************
    // Builder utils
    // *******************************************************************************************

    private NotificationCompat.Builder _createNotificationBuilder() {

        // Create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getService(), getNotificationChannelId());
        Resources r = getService().getResources();

        // Prepare media actions
        if (_playbackManager.canMovePrev()) {
            // Actions are added in the order previous, play/pause, next; the compact-view index
            // set further down depends on this order.
            builder.addAction(R.drawable.ic_skip_previous_white_24dp, r.getString(R.string.action_playback_prev_episode), _previousIntent);
        }

        // Only one of pause or play is added, matching the current state, so the button flips on
        // each rebuild.
        if (_playbackManager.isPlaying()) {
            builder.addAction(R.drawable.ic_pause_white_24dp, r.getString(R.string.action_pause), _pauseIntent);
        } else {
            builder.addAction(R.drawable.ic_play_arrow_white_24dp, r.getString(R.string.action_play), _playIntent);
        }

        if (_playbackManager.canMoveNext()) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp, r.getString(R.string.action_playback_next_episode), _nextIntent);
        }

        String contentTitle = _playbackManager.getCurrentContentTitle();
        String contentSubtitle = _playbackManager.getCurrentContentSubtitle();
        // The loading string stands in for the title while the current content has none.
        String defaultContentTitle = getResources().getString(R.string.common_loading);

        UserApplication application = _dataManager.getApplication();

        // The notification is ongoing only while playing, so a paused one can be swiped away; the
        // color falls back to the primary color resource when the data manager has no application.
        builder.setSmallIcon(R.drawable.ic_headset_white_24dp)
                .setColor(application != null ? application.getPrimaryColor() : ContextCompat.getColor(getService(), R.color.primary))
                .setContentIntent(_openIntent)
                .setContentTitle(contentTitle != null ? contentTitle : defaultContentTitle)
                .setContentText(contentSubtitle)
                .setWhen(0)
                .setOngoing(_playbackManager.isPlaying());

        // Enable media styling when a media session is available
        MediaSessionCompat.Token sessionToken = _playbackMediaSessionManager.getSessionToken();

        if (sessionToken != null) {
            // The compact view must show play/pause. With previous available the actions are
            // [prev, pause, next], so index 1 is chosen; without it they are [pause, next], so
            // index 0. Without a session token, the notification keeps the default style and
            // visibility.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(_playbackManager.canMovePrev() ? 1 : 0)
                        .setMediaSession(sessionToken));
        }

        return builder;
    }

    /**
     * Create and show the notification for the current play.
     */
    private void _showNotification() {
        // The image URL goes to the base class separately from the builder, so the artwork can be
        // handled apart from the text and actions.
        show(_createNotificationBuilder(), _playbackManager.getCurrentContentImageUrl());
    }

    /**
     * Update notification if visible and content is loaded.
     */
    private void _updateNotification() {
        // Refreshes only touch a notification that is already visible and whose content has
        // loaded; otherwise the event changes nothing until a PLAYING event brings the
        // notification back to the foreground.
        if (!isVisible() || !_playbackManager.isLoaded()) {
            return;
        }

        _showNotification();
    }

    // *******************************************************************************************
    // Inner classes
    // *******************************************************************************************

    private class HandlePlaybackSessionChange extends DefaultConsumer<PlaybackSessionStateChangeEvent> {
        @Override
        protected void _accept(PlaybackSessionStateChangeEvent event) {
            // PLAYING rebuilds the notification and enters the foreground. PAUSED leaves the
            // foreground with false, unlike STOPPED's true, then refreshes so the play button
            // appears. UPDATED only refreshes, and any other state is ignored.
            switch (event.getState()) {
                case PLAYING:
                    PlaybackSystemNotificationModule.this.enterForeground(PlaybackSystemNotificationModule.this._createNotificationBuilder(), PlaybackSystemNotificationModule.this._playbackManager.getCurrentContentImageUrl());
                    break;
                case PAUSED:
                    PlaybackSystemNotificationModule.this.exitForeground(false);
                    PlaybackSystemNotificationModule.this._updateNotification();
                    break;
                case STOPPED:
                    PlaybackSystemNotificationModule.this.exitForeground(true);
                    break;
                case UPDATED:
                    PlaybackSystemNotificationModule.this._updateNotification();
                    break;
                default:
                    // Does nothing
                    break;
            }
        }
    }
}
