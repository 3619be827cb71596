/*
 * Background thread that wakes every 30 seconds, or when notified on itself, and clears the
 * MobileStatus token once more than 18 seconds have passed since the last heartbeat.
 */
package com.quadarix.cache;

import com.quadarix.mobile.MobileStatus;

public class IdleWatcher extends Thread
{
	private boolean stopped=false;
	
	@Override
	public void run()
	{
		while(!stopped){
			synchronized(this){
			    try {
			        wait(30000);
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    }
		        long interval = System.currentTimeMillis() - MobileStatus.getLastHeartbeat();
		        if (interval > 18000.0F)
		        {
		            MobileStatus.setToken("");
		        }
			}
		}
	}
}
