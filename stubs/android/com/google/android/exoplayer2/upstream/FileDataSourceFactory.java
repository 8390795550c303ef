/* Stand-in for ExoPlayer 2 (a renderer), which is not served here: reads a file:// URI. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                return new FileInputStream(uri.getPath());
            }
        };
    }
}
