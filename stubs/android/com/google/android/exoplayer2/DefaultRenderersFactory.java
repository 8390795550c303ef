/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a type only (no audio is rendered). */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
