package com.telmezo.data.playback.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

/**
 * The cast options, named by the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data.
 */
public class CastOptionsProvider implements OptionsProvider {
  // Google's Default Media Receiver
  private static final String RECEIVER_APPLICATION_ID = "CC1AD845";

  @Override
  public CastOptions getCastOptions(Context context) {
    return new CastOptions.Builder().setReceiverApplicationId(RECEIVER_APPLICATION_ID).build();
  }
}
