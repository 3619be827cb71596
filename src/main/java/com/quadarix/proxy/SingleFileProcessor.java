/*
 * Serves one remote file at a time. process reads the url parameter, replaces any previous
 * session, opens a 4 MiB SingleFileBuffer from the request's start position and attaches a
 * ResponseStream that reads from that buffer as the response body. The buffer reports back through
 * updateBuffering and onMessage, which share the buffering flag, rate and progress. They forward
 * messages to the caller's Handler only while buffering. stop tears down the stream before the
 * buffer.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;

import java.net.URLDecoder;

public class SingleFileProcessor implements SessionProcessor,BufferListener
{
    String sessionId = "";
    SingleFileBuffer buffer = null;
    ResponseStream stream = null;
    Handler handler = null;
    
    boolean buffering = false; //是否缓冲
    int rate = 0;
    double progress = 0;
    
    /**
     * Returns -1 once stopBuffer has cleared the buffer, and the stream passes that on as end of
     * data.
     */
    int readFromBuffer(byte[] buffer, int offset, int length)
    {
        if ( this.buffer != null )
        {
            return this.buffer.read(buffer, offset, length);
        }
        
         return -1;
    }
    
    private void stopStream()
    {
        Log.i("SingleFileProcesser", "StopStream =======>");
        if ( this.stream != null )
        {
            this.stream.close();
            
            this.stream = null;
        }
        
        Log.i("SingleFileProcesser", "StopStream end=======>");
    }
    
    private void stopBuffer()
    {
        Log.i("SingleFileProcesser", "StopBuffer =======>");
        if ( this.buffer != null )
        {
            this.buffer.close();
            this.buffer = null;
        }
        
        Log.i("SingleFileProcesser", "StopBuffer end=======>");
    }
    
    final int bufferedSize()
    {
        int ivSize = 0;
        if ( this.buffer != null )
        {
            ivSize = this.buffer.getReadableSize();
        }
        
        return ivSize;
    }

    @Override
    public HttpResponse2 process(HttpRequest request, Handler handler)
    {
        Log.i("SingleFileProcesser", "Process =======>");
        HttpResponse2 response = null;

        this.handler = handler;
        
        String url = request.getParameter("url");
        
        if ( !url.equals("") )
        {
            if ( this.buffer != null )
            {
                this.stop();
            }

            url = URLDecoder.decode(url);
            long startPos = request.getStartPosition();
            
            this.buffer = new SingleFileBuffer();
            // 4 * 1024 * 1024 = 4194304 bytes of capacity. The listener is this processor, so
            // buffer events arrive in updateBuffering and onMessage.
            this.buffer.setListenerWithBufferSize(this, 1024 * 1024 * 4L);
            response = this.buffer.open(0, url, startPos);
            
            if ( response != null )
            {
                this.stream = new ResponseStream(this, this);
                response.setBodyStream(this.stream);
            }
        }
        
        return response;
    }

    @Override
    public void stop()
    {
        Log.i("SingleFileProcesser", "Stop =======>");
        // The stream is closed first so that readers see end of data before the buffer they read
        // from is closed.
        this.stopStream( );
        this.stopBuffer( );
        Log.i("SingleFileProcesser", "Stop end=======>");
    }
    
    @Override
    public void updateBuffering(int state, int rate)
    {
        Log.i("SingleFileProcesser", "SetBuffering =======>" + state);
        this.buffering = (state == 1);
        this.rate = rate;
        
        // On entering buffering with earlier progress, the last progress is re-sent. arg2 of -1
        // tells onMessage not to recompute it.
        if ( this.buffering && this.progress > 0 )
        {
            Message msg = new Message();
            msg.what = 1028;
            msg.arg1 = (int)(this.progress); 
            msg.arg2 = -1;
            this.onMessage(msg);
        }
    }
    
    @Override
    public void onMessage(Message msg)
    {
        if ( msg.what == 1028 )
        {
            // arg2 of -1 keeps the last computed progress
            if ( msg.arg2 != -1 )
            {
                // This is integer arithmetic done before the result is stored, e.g. arg2 5400 with
                // rate 4 gives 21600 / 10800 = 2.
                this.progress = msg.arg2 * this.rate / 10800;
            }
            
            msg.arg1 = (int)(this.progress);
            msg.arg2 = this.rate;
        }
        
        // Messages of every kind, not only progress ones, are dropped while not buffering or when
        // no Handler was given.
        if ( this.handler != null && this.buffering )
        {
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
