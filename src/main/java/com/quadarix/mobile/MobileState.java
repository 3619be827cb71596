/*
 * Holds process-wide mobile-connection state in static fields: the last status JSON, a token and a
 * heartbeat timestamp.
 */
package com.quadarix.mobile;

import java.util.concurrent.locks.ReentrantLock;

public class MobileState {
	/**
	 * Status -1 is returned until setStatusJson stores real data.
	 */
	public static String statusJson = "{\"status\":-1}";
	public static String token = "";
	
	public static long lastHeartbeat = 0;
	
	/**
	 * Only token reads and writes take this lock; statusJson and lastHeartbeat are accessed
	 * without it.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	public static String getStatusJson(){
		return statusJson;
	}
	
	public static void setLastHeartbeat(long lastHeartbeat){
		MobileState.lastHeartbeat = lastHeartbeat;
	}
	
	public static void setStatusJson(String statusJson) {
		MobileState.statusJson = statusJson;
	}
	
	public static String getToken(){
		lock.lock();
		try{
			return token;
		}finally{
			lock.unlock();
		}
	}
	
	public static void setToken(String token){
		lock.lock();
		try{
			MobileState.token = token;
		}finally{
			lock.unlock();
		}
	}
	
	public static long getLastHeartbeat(){
		return lastHeartbeat;
	}
 }
