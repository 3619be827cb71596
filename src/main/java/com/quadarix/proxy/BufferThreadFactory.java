/*
 * Thread factory for the shared buffer executor; it names each thread after its Runnable's string
 * form.
 */
package com.quadarix.proxy;

import java.util.concurrent.ThreadFactory;

class BufferThreadFactory implements ThreadFactory
{
	final SingleFileBuffer buffer_;
    BufferThreadFactory(SingleFileBuffer buf)
    {
    	buffer_ = buf;
    }
    
	@Override
    public Thread newThread(Runnable r) {
        return new Thread(r,"Thread_SingleFileBuffer_"+r);
    }
}
