/*
 * Runnable that runs a buffer's download loop on an executor thread.
 */
package com.quadarix.proxy;

class DataRunnable implements Runnable
{
	final SingleFileBuffer buffer_;
    DataRunnable(SingleFileBuffer buf)
    {
    	buffer_ = buf;
    }

	@Override
    public void run() {
    	buffer_.runDownload();
    }
}
