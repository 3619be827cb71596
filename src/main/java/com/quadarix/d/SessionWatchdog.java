/*
 * Background thread that wakes every 30 seconds, or earlier when notified, and empties the mobile
 * token if no heartbeat has arrived in the last 18 seconds.
 */
package com.quadarix.d;

import com.quadarix.mobile.MobileState;

public class SessionWatchdog extends Thread {
	private boolean stopped = false;
	public void run(){
		while (!stopped) {
			synchronized (this){
				try {
					this.wait(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 超过18秒未收到心跳则断开手机连接
				if (System.currentTimeMillis() - MobileState.getLastHeartbeat() > 18000f) {
					MobileState.setToken("");
				}
				
			}
		};
	}
	
}
