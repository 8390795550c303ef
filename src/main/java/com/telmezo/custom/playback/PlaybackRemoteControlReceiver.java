/*
 * Handles media-button broadcasts by taking the KeyEvent from a MEDIA_BUTTON intent and acting
 * only on key-down. Play/pause and the headset hook map to toggle, play to play, and pause and
 * stop both to pause. Next and previous move through the queue; any other intent or key is
 * ignored.
 */
package com.telmezo.custom.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.telmezo.custom.Application;
import com.telmezo.data.playback.PlaybackManager;

import javax.inject.Inject;

/**
 * Turns media button presses (headset, Bluetooth) into PlaybackManager calls.
 */
public class PlaybackRemoteControlReceiver extends BroadcastReceiver {

    @Inject PlaybackManager _playbackManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) ? (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) : null;
        // A press arrives as separate down and up events; acting only on ACTION_DOWN keeps one
        // press from triggering twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        // Injection runs on each broadcast and only after the filter, because the system creates
        // the receiver instance itself.
        Application.injector().inject(this);

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                _playbackManager.toggle();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                _playbackManager.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                _playbackManager.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                _playbackManager.moveNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                _playbackManager.movePrev();
                break;
            default:
                break;
        }
    }
}
