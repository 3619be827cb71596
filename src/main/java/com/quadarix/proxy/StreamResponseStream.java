/*
 * Presents M3u8StreamList's current buffer as the InputStream of an HTTP response. close drops the
 * source, after which read and available both return -1. Because the methods synchronize on this,
 * a close waits for any read already in progress.
 */
package com.quadarix.proxy;

import android.util.Log;

import java.io.InputStream;

public class StreamResponseStream extends InputStream
{
    final M3u8StreamList owner;
    private M3u8StreamList source;

    public StreamResponseStream(M3u8StreamList owner, M3u8StreamList source)
    {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public int available()
    {
        synchronized(this) {
            int ret = -1;
            if(source != null)
                ret = source.available();
            return ret;
        }
    }

    @Override
    public void close()
    {
        Log.i("ReponseStream", this + "close");
        synchronized(this) {
            source = null;
        }
        Log.i("ReponseStream", this + "close end");
    }

    @Override
    public int read()
    {
        // The single-byte read is not backed by the buffer; only the array form below reads
        // segment data.
        return 0;
    }

    @Override
    public int read(byte buffer[], int offset, int count)
    {
        synchronized(this) {
            int ret = -1;
            if(source != null)
                ret = source.readBuffered(buffer, offset, count);
            return ret;
        }
    }
}
