/*
 * Wraps a request body so that writing it reports byte progress. writeTo sends the wrapped body's
 * output through a CountingSink. After forwarding each chunk, the sink calls the listener with the
 * chunk size, the running total and the total length.
 */
package com.wellevex.nosdk.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 带进度的requestBody
 */
public class ProgressRequestBody extends RequestBody {

    private RequestBody body;
    private ProgressListener progressListener;
    /**
     * 0 means the length has not been read yet. A wrapped length of 0 is therefore never cached
     * and is read again on each call.
     */
    private long cachedLength;

    public ProgressRequestBody(RequestBody body, ProgressListener progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }

    @Override
    public long contentLength() {
        try {
            if (cachedLength == 0) {
                cachedLength = body.contentLength();
            }
            return cachedLength;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 follows the RequestBody convention for an unknown length.
        return -1L;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
        body.writeTo(bufferedSink);
        // Flushing pushes the buffered bytes through CountingSink, so the last progress call
        // happens before writeTo returns.
        bufferedSink.flush();
    }

    private final class CountingSink extends ForwardingSink {
        /**
         * Each writeTo creates a new sink, so a second write of the same body counts again from 0.
         */
        private long bytesWritten = 0;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            progressListener.onProgress(byteCount, bytesWritten, contentLength());
        }
    }

    public interface ProgressListener {
        /**
         * @param progress      每次onWrite回调 表示有progress个byte被写出
         * @param sum           到目前为止已经写出的byte总数
         * @param contentLength 所写数据的总大小
         */
        void onProgress(long progress, long sum, long contentLength);
    }
}
