/*
 * Static producer side of the Lua log upload. log appends under queueLock, then starts the
 * singleton LuaLogUploadThread the first time or notifies it afterwards.
 */
package com.quadarix.modules.log;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class LuaLogUploader {
	static String tag = "LuaLogUpLoad";
	static LinkedList pendingLogs = new LinkedList(); 
	static ReentrantLock queueLock = new ReentrantLock();
	static String uploadUrl="http://log.videoportal.example/uploadplaylog/?";
	private static LuaLogUploadThread  uploadThread = null;

	public static void log(String logInfo) {
		enqueue(logInfo);
	}

	/**
	 * static synchronized, so two callers cannot both find uploadThread null and both call start.
	 */
	private static synchronized void enqueue(String logInfo) {
		queueLock.lock();

		try {
			pendingLogs.addLast(logInfo);
		}
		finally {
			queueLock.unlock();
		}

		if(uploadThread == null)
		{
			uploadThread = LuaLogUploadThread.getInstance();		
			uploadThread.start();		
		}
		else
		{
			synchronized(uploadThread){	
				uploadThread.notify();
			}		
		}
	}
}
