/*
 * Tests that drive playback from outside the app and check both the playback manager and the media
 * session. Media-button key events are broadcast, and the session's binder callback is called
 * directly as the system would for lock-screen or Bluetooth controls. Each step waits for the
 * expected state before the next, because commands act on the current episode. Internal objects
 * are reached through the test base's reflective get.
 */
package com.telmezo.custom.playback;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.telmezo.TestApp;
import com.telmezo.custom.system.SystemNotificationsService;
import com.telmezo.data.playback.PlaybackManager.State;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Playback driven from outside the app: media session (lock screen, Bluetooth), headset buttons. */
public class PlaybackControlsTest extends TestApp {
    /**
     * The system UI's package name, passed as the caller of each session callback.
     */
    private static final String UI = "com.android.systemui";

    /**
     * idle runs pending work first, so the current episode reflects the last command.
     */
    private int _episodeId() {
        idle();
        return playback.getCurrentEpisode().getEpisodeId();
    }

    /**
     * Sends a press as a down broadcast followed by an up broadcast with the same key code, then
     * waits for the given playback state.
     */
    private void _press(int keyCode, State then) throws Exception {
        for (int action : new int[] {ACTION_DOWN, ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        awaitState(then);
    }

    @Test
    public void headsetButtonsDrivePlayback() throws Exception {
        // From episode 124 playing, the sequence runs: hook pauses, play/pause toggles back to
        // playing, pause, play, and stop, which leaves the player PAUSED. Next then moves to 123,
        // still paused, and previous returns to 124.
        play(124, true);
        _press(KEYCODE_HEADSETHOOK, State.PAUSED);
        _press(KEYCODE_MEDIA_PLAY_PAUSE, State.PLAYING);
        _press(KEYCODE_MEDIA_PAUSE, State.PAUSED);
        _press(KEYCODE_MEDIA_PLAY, State.PLAYING);
        _press(KEYCODE_MEDIA_STOP, State.PAUSED);
        _press(KEYCODE_MEDIA_NEXT, State.PAUSED);
        assertEquals(123, _episodeId());
        _press(KEYCODE_MEDIA_PREVIOUS, State.PAUSED);
        assertEquals(124, _episodeId());
    }

    @Test
    public void mediaSessionFollowsPlaybackAndItsControlsDriveIt() throws Exception {
        SystemNotificationsService service = Robolectric.setupService(SystemNotificationsService.class);
        // The session manager is read from the notifications service's playback module. A
        // MediaControllerCompat on its token reads the published playback state.
        PlaybackMediaSessionManager session = get(get(service, "_playbackModule"), "_playbackMediaSessionManager");
        MediaControllerCompat controller = new MediaControllerCompat(app, session.getSessionToken());
        // Where the system's session service delivers lock-screen and Bluetooth controls
        ISessionCallback controls = get(((MediaSessionCompat) get(session, "_mediaSession")).getMediaSession(), "mCbStub");
        play(124, true);
        idle();
        // What the session was last given (Robolectric's MediaController doesn't relay metadata)
        MediaMetadataCompat metadata = get(session, "_lastMetadata");
        assertEquals("24. Receitas da avó", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Conversas na Cozinha", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        // Each callback receives the caller's package name and two numeric ids, 0 and 1000 here.
        controls.onPause(UI, 0, 1000);
        awaitState(State.PAUSED);
        // idle lets the session publish the new state before the controller reads it.
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        controls.onPlay(UI, 0, 1000);
        awaitState(State.PLAYING);
        // Next moves from 124 to 123, the older episode, and the session's metadata follows the
        // new episode.
        controls.onNext(UI, 0, 1000);
        assertEquals(123, _episodeId());
        metadata = get(session, "_lastMetadata");
        assertEquals("23. Cozinhar com crianças", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        controls.onPrevious(UI, 0, 1000);
        assertEquals(124, _episodeId());
    }
}
