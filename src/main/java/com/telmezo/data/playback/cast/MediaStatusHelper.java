/*
 * Turns the cast SDK's player state and idle reason codes into readable strings for logging. The
 * class has no state and cannot be instantiated.
 */
package com.telmezo.data.playback.cast;

import com.google.android.gms.cast.MediaStatus;

/**
 * Names of the receiver's player states and idle reasons, for the logs.
 */
public final class MediaStatusHelper {
  private MediaStatusHelper() {
  }

  public static String getPlayerStateDescription(int state) {
    switch (state) {
      case MediaStatus.PLAYER_STATE_IDLE:
        return "IDLE";
      case MediaStatus.PLAYER_STATE_PLAYING:
        return "PLAYING";
      case MediaStatus.PLAYER_STATE_PAUSED:
        return "PAUSED";
      case MediaStatus.PLAYER_STATE_BUFFERING:
        return "BUFFERING";
      // A code outside the four known states keeps its number in the text, as UNKNOWN followed by
      // the code in parentheses.
      default:
        return "UNKNOWN(" + state + ")";
    }
  }

  public static String getIdleReasonDescription(int reason) {
    switch (reason) {
      case MediaStatus.IDLE_REASON_FINISHED:
        return "idle reason: FINISHED";
      case MediaStatus.IDLE_REASON_CANCELED:
        return "idle reason: CANCELED";
      case MediaStatus.IDLE_REASON_INTERRUPTED:
        return "idle reason: INTERRUPTED";
      case MediaStatus.IDLE_REASON_ERROR:
        return "idle reason: ERROR";
      // Any other reason code, including the SDK's none value, maps to NONE; unlike player states,
      // the raw code is not kept.
      default:
        return "idle reason: NONE";
    }
  }
}
