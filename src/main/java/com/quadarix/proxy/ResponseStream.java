/*
 * Exposes a SingleFileProcessor's buffered data as an InputStream by passing bulk reads and size
 * queries through to the source processor. close drops the source reference under the same lock
 * that reads take. Once close returns, later reads and available report -1 instead of touching the
 * buffer.
 */
package com.quadarix.proxy;

import android.util.Log;

import java.io.InputStream;

class ResponseStream extends InputStream
{   
    final SingleFileProcessor owner;
    private SingleFileProcessor source = null;
    
    public ResponseStream(SingleFileProcessor owner_, SingleFileProcessor source)
    {
        super();
        
        this.owner = owner_;
        this.source = source;
    }
    
    @Override
    public int available()
    {
        int ivSize = -1;
        
        synchronized (this)
        {
            if ( this.source != null )
            {
                ivSize = this.source.bufferedSize();
            }
            
        }
        
        return ivSize;
    }
    @Override
    public void close()
    {
        Log.i("ReponseStream","close");
        
        synchronized (this)
        {
            this.source = null;
        }
        
        Log.i("ReponseStream", this + "close end");
    }
    
    @Override
    public int read()
    {
        return 0;
    }
    
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
    {
        int ret = -1;

        synchronized (this)
        {
            if ( this.source != null )
            {
                // The source call runs while this lock is held, so close waits for a read in
                // progress to finish. The source itself returns -1 when its buffer is gone.
                ret = this.source.readFromBuffer(buffer, byteOffset, byteCount); 
            }
        }
        
        return ret;
    }
    
    @Override
    public long skip(long byteCount)
    {   
        Log.i("ReponseStream","skip(byteCount[" + byteCount + "])");
        return byteCount;
    }
}
