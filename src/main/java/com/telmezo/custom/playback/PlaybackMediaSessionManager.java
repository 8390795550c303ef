/*
 * Mirrors the app's PlaybackManager into an Android MediaSessionCompat, so that external
 * controllers and media buttons can show the current item and drive playback. The constructor
 * creates and configures the session and subscribes to playback session state change events on the
 * main thread. It then pushes the first metadata and playback state. Those events call
 * _updatePlaybackState and _updateSessionMetadata, while MediaSessionCallbacks sends transport
 * commands back to the PlaybackManager. Metadata writes go through _lastMetadata, which each
 * update copies and replaces, so the text fields and the two bitmaps loaded by
 * BackgroundImageLoader build up in one object.
 */
package com.telmezo.custom.playback;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackSessionStateChangeEvent;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackMediaSessionManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(PlaybackMediaSessionManager.class);

    private final Context _context;
    private final EventBus _bus;
    private final PlaybackManager _playbackManager;
    private final ImageLoader _imageLoader;

    /**
     * One loader per metadata bitmap slot; each is passed to ImageLoader as the target whenever
     * the content image URL changes.
     */
    private BackgroundImageLoader _imageLoaderIcon;
    private BackgroundImageLoader _imageLoaderArt;

    /**
     * Latest metadata pushed to the session; every update copies it into a new builder so that
     * fields set by other updates (title, icon, art) survive. It starts as an empty object so the
     * first copy has a source.
     */
    private MediaMetadataCompat _lastMetadata;
    /**
     * URL of the image last requested, used to skip reloading when the content image has not
     * changed.
     */
    private String _lastImageUrl;

    /**
     * Stays null if session creation fails in the constructor, and getSessionToken then returns
     * null.
     */
    private MediaSessionCompat _mediaSession;

    /**
     * Constructor
     */
    public PlaybackMediaSessionManager(Context context, EventBus bus, PlaybackManager playbackManager, ImageLoader imageLoader) {
        _context = context;
        _bus = bus;
        _playbackManager = playbackManager;
        _imageLoader = imageLoader;
        _lastMetadata = new MediaMetadataCompat.Builder().build();

        // Size images
        int iconSize = _context.getResources().getDimensionPixelSize(R.dimen.notification_image_size);
        // Album art is requested at the screen's pixel width.
        int artWidth = _context.getResources().getDisplayMetrics().widthPixels;
        int artHeight = _context.getResources().getDisplayMetrics().widthPixels;

        // Loaders for the images to add to the media session (icon and album art)
        _imageLoaderIcon = new BackgroundImageLoader(iconSize, iconSize, MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
        // Each loader carries the metadata key it writes, so a finished load fills only its own
        // bitmap slot.
        _imageLoaderArt = new BackgroundImageLoader(artWidth, artHeight, MediaMetadataCompat.METADATA_KEY_ALBUM_ART);

        // Initialize the Media Session
        Class<?> remoteControlReceiverClass = PlaybackRemoteControlReceiver.class;

        // Session construction can throw, and any Throwable is logged. On failure the constructor
        // returns early with _mediaSession null, so no callback, event subscription or initial
        // update is set up.
        try {
            _mediaSession = new MediaSessionCompat(
                _context,
                "TelmezoCustomPlayback_com.telmezo.custom.prod.app_52443",
                new ComponentName(_context, remoteControlReceiverClass.getName()),
                null
            );
        }
        catch (Throwable e) {
            LOGGER.error("Unable to create media session: " + e.getMessage());
            return;
        }


        // Launching the session activity opens PlayerActivity; FLAG_UPDATE_CURRENT keeps a
        // matching PendingIntent with request code 9999 and replaces its extras instead of
        // creating another.
        Intent playerIntent = new Intent(_context, PlayerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 9999, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        _mediaSession.setSessionActivity(pendingIntent);
        // Both flags ask the framework to deliver media button and transport control commands to
        // MediaSessionCallbacks.
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setCallback(new MediaSessionCallbacks());
        // Publishes the empty initial metadata before any update runs.
        _mediaSession.setMetadata(_lastMetadata);

        // Media button broadcasts are sent explicitly to PlaybackRemoteControlReceiver, the same
        // class given as the session's receiver component above.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(_context, remoteControlReceiverClass);
        _mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(_context, 0, intent, 0));

        // Register for events
        _bus
            .queue(EventQueues.PLAYBACK_SESSION_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePlaybackSessionChange());

        // Request first media session update
        _updateSessionMetadata();
        _updatePlaybackState();
        // The session starts active only if playback is already running; later PLAYING and STOPPED
        // events toggle it.
        _mediaSession.setActive(_playbackManager.isPlaying());
    }

    /**
     * Returns null when the session could not be created, so callers must handle a missing token.
     */
    public MediaSessionCompat.Token getSessionToken() {
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    /**
     * Updates the MediaSession metadata and loads the remote image in the background
     */
    private void _updateSessionMetadata() {
        // A null title falls back to the localized loading string for both title keys; a null
        // subtitle is stored as is.
        String title = _playbackManager.getCurrentContentTitle();
        String subtitle = _playbackManager.getCurrentContentSubtitle();
        String loadingString = _context.getResources().getString(R.string.common_loading);

        _lastMetadata = new MediaMetadataCompat.Builder(_lastMetadata)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title != null ? title : loadingString)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title != null ? title : loadingString)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
            .build();

        // Text is published immediately; bitmaps follow later through BackgroundImageLoader, which
        // builds on this _lastMetadata.
        _mediaSession.setMetadata(_lastMetadata);

        // Detect if image has changed.
        String imageUrl = _playbackManager.getCurrentContentImageUrl();
        // Images load only when the URL differs from the last one, so UPDATED events for the same
        // content do not refetch bitmaps. The old bitmaps stay in the copied metadata until the
        // new loads finish.
        if (!ObjectUtil.safeEquals(_lastImageUrl, imageUrl)) {
            _lastImageUrl = imageUrl;
            // The icon request passes a placeholder resource; the art request below passes 0 and
            // is made only on Lollipop and later.
            _imageLoader.loadThumbnailBitmap(_context, _lastImageUrl, R.drawable.player_mini_placeholder_48dp, _imageLoaderIcon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _imageLoader.loadThumbnailBitmap(_context, _lastImageUrl, 0, _imageLoaderArt);
            }
        }
    }

    /**
     * Rebuilds the whole playback state from PlaybackManager on each call, reporting the position
     * as unknown and the speed as 1.0.
     */
    private void _updatePlaybackState() {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        int sessionState = PlaybackStateCompat.STATE_NONE;

        // PLAYING and BUFFERING show as playing, PAUSED and LOADING as paused, and any other state
        // as STATE_NONE.
        switch (_playbackManager.getState()) {
            case PLAYING:
            case BUFFERING:
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case PAUSED:
            case LOADING:
                sessionState = PlaybackStateCompat.STATE_PAUSED;
                break;
        }

        stateBuilder.setState(sessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);

        // Actions form a bitmask so controllers offer only what is possible. For example, with a
        // previous item, no next item and playback running, actions is ACTION_SKIP_TO_PREVIOUS |
        // ACTION_PAUSE.
        long actions = 0;

        if (_playbackManager.canMovePrev()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        if (_playbackManager.canMoveNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        // Exactly one of play or pause is offered, chosen by isPlaying and not by the mapped
        // session state.
        actions |= _playbackManager.isPlaying() ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
        stateBuilder.setActions(actions);

        _mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Subscriber for PlaybackSessionState
     */
    private class HandlePlaybackSessionChange extends DefaultConsumer<PlaybackSessionStateChangeEvent> {
        @Override
        protected void _accept(PlaybackSessionStateChangeEvent event) {
            // Runs on the main thread because of observeOn in the constructor. PAUSED updates the
            // state but keeps the session active, STOPPED and PLAYING also switch the active flag,
            // and UPDATED refreshes both state and metadata.
            switch (event.getState()) {
                case STOPPED:
                    _updatePlaybackState();
                    _mediaSession.setActive(false);
                    break;
                case PAUSED:
                    _updatePlaybackState();
                    break;
                case PLAYING:
                    _updatePlaybackState();
                    _mediaSession.setActive(true);
                    break;
                case UPDATED:
                    _updatePlaybackState();
                    _updateSessionMetadata();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Process input from an external control
     */
    private class MediaSessionCallbacks extends MediaSessionCompat.Callback {
        /**
         * Each callback only forwards the command to PlaybackManager; the session's displayed
         * state changes only in _updatePlaybackState.
         */
        @Override
        public void onSkipToPrevious() {
            LOGGER.info("Received PREV request from transport control");
            _playbackManager.movePrev();
        }

        @Override
        public void onSkipToNext() {
            LOGGER.info("Received NEXT request from transport control");
            _playbackManager.moveNext();
        }

        @Override
        public void onPause() {
            LOGGER.info("Received PAUSE request from transport control");
            _playbackManager.pause();
        }

        @Override
        public void onPlay() {
            LOGGER.info("Received PLAY request from transport control");
            _playbackManager.play();
        }
    }

    /**
     * Used to load the images requested in a background thread before putting them into the media session metadata.
     */
    private class BackgroundImageLoader extends SimpleTarget<Bitmap> {
        private final String _metadataKey;

        /**
         * Width and height are passed to SimpleTarget as the requested bitmap size.
         */
        public BackgroundImageLoader(int width, int height, String metadataKey) {
            super(width, height);
            _metadataKey = metadataKey;
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // On failure, a BitmapDrawable's bitmap is stored under this loader's key. Any other
            // drawable, null included, clears that key so the previous content's image is not
            // kept.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(_lastMetadata);

            if (errorDrawable instanceof BitmapDrawable) {
                builder.putBitmap(_metadataKey, ((BitmapDrawable) errorDrawable).getBitmap());
            }
            else {
                builder.putBitmap(_metadataKey, null);
            }

            // Set on the session first, then kept as _lastMetadata so the next update copies it.
            MediaMetadataCompat metadata = builder.build();
            _mediaSession.setMetadata(metadata);
            _lastMetadata = metadata;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            // Copies the latest metadata, so the other loader's bitmap and the current text are
            // kept.
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(_lastMetadata)
                .putBitmap(_metadataKey, bitmap)
                .build();

            _mediaSession.setMetadata(metadata);
            _lastMetadata = metadata;
        }
    }

}
