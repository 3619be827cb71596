/*
 * Runnable that runs a buffer's speed and progress timer loop on an executor thread.
 */
package com.quadarix.proxy;

class TimerRunnable implements Runnable
{
	final SingleFileBuffer buffer_;
    TimerRunnable(SingleFileBuffer buf)
    {
    	buffer_ = buf;
    }

	@Override
    public void run() {
    	buffer_.runTimer();
    }
}
