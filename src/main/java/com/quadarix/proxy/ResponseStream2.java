/*
 * InputStream that serves an HTTP response body by pulling bytes from a SingleFileProcesser, which
 * reads them from its current buffer. Each access to the source is synchronized on the stream, so
 * close() detaches the source atomically and later calls get -1 instead of reaching the processer.
 */
package com.quadarix.proxy;

import android.util.Log;

import java.io.InputStream;

class ResponseStream2 extends InputStream {
    final SingleFileProcesser owner;
    private SingleFileProcesser source = null;

    public ResponseStream2(SingleFileProcesser processer, SingleFileProcesser source) {
        super();
        owner = processer;
        this.source = source;
    }

    @Override
    public int available() {
        int size = -1;
        synchronized (this) {
            if (source != null) {
                size = source.bufferedBytes();
            }
        }
        return size;
    }

    @Override
    public void close() {
        Log.i("ReponseStream", "close");
        synchronized (this) {
            source = null;
        }
        Log.i("ReponseStream", this + "close end");
    }

    @Override
    public int read() {
        return 0;
    }

    @Override
    public int read(byte[] buffer, int off, int len) {
        int size = -1;
        synchronized (this) {
            if (source != null) {
                // Passes through whatever the processer's buffer read returns, including -1 when
                // the processer currently holds no buffer.
                size = source.readData(buffer, off, len);
            }
        }
        return size;
    }

    @Override
    public long skip(long count) {
        Log.i("ReponseStream", "skip(byteCount[" + count + "])");
        return count;
    }
}
