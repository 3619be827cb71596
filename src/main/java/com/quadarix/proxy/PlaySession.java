/*
 * Runs all work for one playback session on a command-queue thread that the constructor starts.
 * Callers on other threads wrap requests, buffering updates and stops in SessionCommand objects
 * and enqueue them under the session's monitor. run() takes the commands off in FIFO order and
 * executes them one at a time. process() blocks its caller until its ProcessCommand signals done,
 * then returns that command's result. The first ProcessCommand chooses and installs the
 * SessionProcessor, so every later command reaches the same processor. Once stop() clears
 * isRunning_, no further commands are accepted, and the loop exits after draining the queue.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.stream.http.HttpDownload;

import java.io.IOException;
import java.util.LinkedList;

public class PlaySession implements Runnable 
{
	PlaySession self_ = null;
	String sessionID_ = "";
	/**
	 * Stays null until the first ProcessCommand installs it, so buffering and stop commands that
	 * run before then do nothing.
	 */
	SessionProcessor proccesor_ = null;

	/**
	 * Set by the queue thread when it starts and cleared by stop(); it gates both enqueueing and
	 * the run loop.
	 */
	boolean isRunning_ = false;
	/**
	 * Pending commands in FIFO order, appended under this session's monitor and removed by run().
	 */
	LinkedList commandQueue_ = new LinkedList();

	public PlaySession() {
		self_ = this;
		new Thread(this, "PlaySession_CmdQueue_"+this).start();
		
        // wait until the command queue thread is running
        synchronized (this) {
            try {
                // Without this wait, a command enqueued right after construction would be dropped,
                // because isRunning_ would still be false.
                if (!isRunning_)
                    wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Opens the URL at offset 0 and does one read of up to 16 bytes. It returns 0 when the data
	 * begins with #EXTM3U and 1 for any other read of at least 7 bytes. It returns -1 when fewer
	 * than 7 bytes arrive or when opening or reading throws IOException. For example, a 5-byte
	 * read gives -1.
	 */
	int getSessionType(String curUrl)
	{
		int sessionType = 0;
		HttpDownload httpReader = new HttpDownload(curUrl);
		try {
			httpReader.open(0);
			byte[] tmpBuffer = new byte[16];
			int readItems = httpReader.read(tmpBuffer, 0, tmpBuffer.length);
			// Seven is the length of the #EXTM3U marker, so a shorter read cannot be classified.
			if( readItems >= 7 )
			{
				String str = new String(tmpBuffer);
				if( str.startsWith("#EXTM3U") )				
					sessionType = 0;	
				else
					sessionType = 1;
			}
			else
				sessionType = -1;
			
			httpReader.close();
		} catch (IOException e) {
			sessionType = -1;
			Log.i("PlaySession", "getSessionType Error: Connect Fail!");
			e.printStackTrace();
		}

		return sessionType;
	}
	
	/**
	 * Maps 0 to an M3u8Processer and 1 to a SingleFileProcessor; any other type, including the -1
	 * from getSessionType, yields null.
	 */
	public static SessionProcessor createProcessor(int type) {
		SessionProcessor pcs = null;
		if (0 == type) {
			Log.i("PlaySession","CreateProcesser======================= M3u8Processer");
			pcs = new M3u8Processer();
		}
		else if (1 == type) {
			Log.i("PlaySession","CreateProcesser======================= SingleFileProcesser");
			pcs = new SingleFileProcessor();
		}
		return pcs;
	}
	
	/**
	 * Adds the command under the monitor and wakes run(); commands offered after stop() has
	 * cleared isRunning_ are dropped.
	 */
	private void enqueueCommand(SessionCommand c)
	{
		synchronized(this) {
			if(isRunning_)  {
				commandQueue_.add(c);   
				notify();
			}
		}
	}
	
	/**
	 * Blocks the caller on the command's own monitor until the command reports done. The isDone
	 * check runs inside the same lock that ProcessCommand.setDone takes, so a command that
	 * finished before this call does not leave the caller waiting.
	 */
	private void waitCommand(SessionCommand c)
	{
		Log.i("PlaySession","waitCommand =======>c :"+c);
		synchronized(c) {
            try {
                if( !c.isDone() )
                    c.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		Log.i("PlaySession","waitCommand end=======>c :"+c);
	}
	
	/**
	 * Returns null without blocking once the session has stopped. Otherwise it waits for the queue
	 * thread to run the ProcessCommand and returns whatever that command stored, which is null if
	 * execute threw.
	 */
	public HttpResponse2 process(HttpRequest req, Handler eventHandler) {
		Log.i("PlaySession","Process =======>");
		HttpResponse2 ret = null;
		SessionCommand c = null;
		
		synchronized(this) {
			if( self_.isRunning_ ) {
			    c = new ProcessCommand(this);
			    c.setArgs(req, eventHandler);
			    this.enqueueCommand(c);
			}
		}
		// The wait happens outside the session monitor, so the queue thread can take that monitor
		// to dequeue and run the command.
		if(c != null) {
			waitCommand(c);
			ret = (HttpResponse2) c.getResult();
		}
		Log.i("PlaySession","Process end=======>");
		return ret;
	}

    /**
     * The StopCommand is queued before isRunning_ goes false, because enqueueCommand refuses
     * commands once the flag is cleared; the queue thread still runs it while draining the queue.
     */
    public void stop() {
    	Log.i("PlaySession","StopAction =======>");
        synchronized (this) {
            enqueueCommand(new StopCommand(this));
            self_.isRunning_ = false;
        } 
    }
    
    /**
     * Does not block: it queues a BufferingCommand and returns at once, and it is ignored after
     * stop().
     */
    public void updateBuffering(int state, int rate) {
    	SessionCommand c = null;
        synchronized (this) {
        	if( self_.isRunning_ ) { 
                c = new BufferingCommand(this);
                c.setArgs(state, rate);
                enqueueCommand(c);
        	}
        } 
    }
	
	/**
	 * Only the id is stored; ext is not read here.
	 */
	public void setSessionId(String sessionId,String ext) {
		sessionID_ = sessionId;
	}

	/**
	 * Sets isRunning_ and notifies to release the waiting constructor, then loops until the
	 * session is stopped and the queue is empty.
	 */
	public void run() {
		Log.i("PlaySession","PlaySession_CmdQueue_"+this+" Start");
        synchronized (this) {
            isRunning_ = true;
            notify();
        }
		while (isRunning_ || !commandQueue_.isEmpty())  {
			SessionCommand cmd = null; 
			if( !commandQueue_.isEmpty() )  {
	    		synchronized (this) {
	    			cmd = (SessionCommand)commandQueue_.removeFirst();
	    		}
                try {
                	cmd.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A ProcessCommand that throws is still marked done, so the caller blocked in
                    // process() wakes up with whatever result was set, or null.
                    if (cmd instanceof ProcessCommand)
                    	((ProcessCommand)cmd).setDone();
                }
			}
			else {
			    // we wait a command come.
                synchronized (this) {
                    try {
                        // Rechecked under the lock, so a command or a stop that arrives between
                        // the outer isEmpty check and here is not missed.
                        if( commandQueue_.isEmpty() && isRunning_)
                            wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
			}
	   }
		Log.i("PlaySession","PlaySession_CmdQueue_"+this+" End");
	}
}
