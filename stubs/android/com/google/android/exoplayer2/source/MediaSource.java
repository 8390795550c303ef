/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: a media the player opens. */
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.io.InputStream;

public interface MediaSource {
    /** Opens the media for reading; called off the main thread. */
    InputStream open() throws IOException;
}
