/*
 * Runs one URL parse on a background thread through the Lua engine, and lets the caller block for
 * the result up to a timeout. Callers use start, then waitForResult, then getResult. run and those
 * methods share success, stopped and result under the task's own monitor, and run's notify wakes
 * the waiter. stop marks the task abandoned and wakes any waiter; after that, start, waitForResult
 * and getResult no longer start a thread or yield a result. Engine setup is serialized across all
 * tasks by locking the class, while the parse itself runs outside that lock.
 */
package com.quadarix.urlAgent;

import android.util.Log;

import com.quadarix.tvapp.MyApplication;
import com.quadarix.urlAgent.script.ScriptFileUtils;

import java.io.File;

public class ParseTask implements Runnable {
	
	private String url = "";
	/**
	 * Default of 7000 ms, kept when the constructor gets zero or less. It serves both as the wait
	 * limit and as the engine's parse timeout; for example, the 0 passed by UrlAgentFacade gives
	 * 7000.
	 */
	private int timeout = 7000;
	private boolean success = false;
	private boolean stopped = false;
	private String result = "";
	
	public ParseTask(String url,int time) {
		this.url = url;
		if(time > 0)
			this.timeout = time;
	}
	
	public void start() {
		Log.i("Parser", "Start -------->");
		synchronized(this) {
			if(stopped == false) {
				Thread thread = new Thread(this);
	        	thread.start();
			}
		}
	}
	
	public void stop() {
		Log.i("Parser", "Stop -------->");
		synchronized(this) {
			stopped = true;
			this.notify();
		}
	}
	
	public boolean waitForResult() {
		Log.i("Parser", "WaitForResult -------->");
		boolean waitResult;
		synchronized(this) {
			if(stopped == false) {
				try {					
					// Returns on notify from run or stop, or after the timeout. On timeout success
					// is still false, so the result is false.
					this.wait(timeout);
					if(stopped == false) {
						waitResult = success;
					} else {
						waitResult = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					waitResult = false;
				}
			} else {
				waitResult = false;
			}
		}
		Log.i("Parser", "WaitForResult end -------->");
		return waitResult;
	}

	public String getResult() {
		synchronized(this) {
			if(stopped == false && success) {
				return result;
			} else {
				return "";
			}
		}
	}
	
	public void run()	{
		Log.i("Parser", "run -------->");
		ScriptEngine scriptEngine = ScriptEngineFactory.getEngine("lua");
		String parserResult = "";
		String initPath;
		if (scriptEngine != null) {
			// The class-level lock keeps concurrent tasks from deleting the old version or calling
			// Init at the same time.
			synchronized (ParseTask.class) {
				LuaConfigStore ls = ParseTaskManager.getInstance().luaStore;
				if (ls.hasOldVersion()) {
					String oldVerPath = ls.getOldVerPath();
					boolean ret = false;

					File luaPathDir = new File(oldVerPath);
					if (luaPathDir.exists()) {
						try {
							ret = ScriptFileUtils.deleteRecursive(luaPathDir);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The flag is cleared only when deletion returned true. If the directory is
					// missing, ret stays false and the cleanup is tried again on the next run.
					if (ret) {
						ls.setHasOldVersion(false);
					}
				}

				// For example, version "3" gives <filesDir>/luas/3.
				initPath = MyApplication.getInstance()
						.getApplicationContext().getFilesDir().getPath()
						+ File.separator + ParseTaskManager.getInstance().luaStore.prefsName + File.separator
						+ ParseTaskManager.getInstance().luaStore.getLuaVersion();
				scriptEngine.Init(initPath);
			}
			// The parse runs outside the class lock and may block for up to timeout ms.
			parserResult = scriptEngine.PaserPage(url,timeout);
			Log.i("Parser", "initPath---------->"+initPath);
			Log.i("Parser", "parserResult---------->"+parserResult);
		}
				
		synchronized(this) {
			// A task stopped meanwhile discards its result, but still notifies so that a waiter is
			// released.
			if(stopped == false) {
				success = true;
				result = parserResult;
			}
			this.notify();							
		}
		Log.i("Parser", "run end -------->");
	}
}
