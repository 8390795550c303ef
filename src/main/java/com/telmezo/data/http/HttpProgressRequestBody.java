/*
 * Wraps an OkHttp RequestBody so that, while it is written, each chunk passed to the network sink
 * updates a running byte count sent to a progress consumer. Content type and length come straight
 * from the wrapped body.
 */
package com.telmezo.data.http;

import io.reactivex.functions.Consumer;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a request body and reports the bytes written so far to a progress consumer.
 */
public class HttpProgressRequestBody extends RequestBody {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpProgressRequestBody.class);

    private final RequestBody _body;
    private final Consumer<HttpUploadProgress> _progress;

    public HttpProgressRequestBody(RequestBody body, Consumer<HttpUploadProgress> progress) {
        _body = body;
        _progress = progress;
    }

    @Override
    public MediaType contentType() {
        return _body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return _body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing. OkHttp uses -1 for an unknown length, and that value is then
        // passed through as the total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long _written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The count is updated only after the write returns, so a failed write reports no
                // progress for its chunk.
                super.write(source, byteCount);
                _written += byteCount;
                // A failing consumer is logged and ignored, so progress reporting cannot abort the
                // upload.
                try {
                    _progress.accept(new HttpUploadProgress(_written, total));
                } catch (Exception e) {
                    LOGGER.warn("Upload progress consumer failed: " + e.getMessage());
                }
            }
        });
        _body.writeTo(counting);
        // Flushing pushes out bytes still held in the counting buffer. Without it the tail of the
        // body, and the final progress update, might never reach the sink.
        counting.flush();
    }
}
