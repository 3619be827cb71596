/*
 * Holds mobile-connection state in static fields for the whole process: a token whose accessors
 * take a ReentrantLock, a JSON info string that starts as {"status":-1}, and a heartbeat time that
 * starts at 0.
 */
package com.quadarix.mobile;

import java.util.concurrent.locks.ReentrantLock;

public class MobileStatus {

	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * The field is public, so direct access bypasses the lock used by getToken and setToken. An
	 * empty token is read as "not connected" by WebViewBridge.getMobileConnectStatus.
	 */
	public static String token = "";
	public static String info = "{\"status\":-1}";

	public static long lastHeartbeat = 0;

	public static String getInfo() {
		return info;
	}

	public static void setLastHeartbeat(long lastHeartbeat) {
		MobileStatus.lastHeartbeat = lastHeartbeat;
	}

	public static void setInfo(String info) {
		MobileStatus.info = info;
	}

	public static String getToken() {
		lock.lock();
		try {
			return token;
		} finally {
			lock.unlock();
		}
	}

	public static void setToken(String token) {
		lock.lock();
		try {
			MobileStatus.token = token;
		} finally {
			lock.unlock();
		}
	}

	public static long getLastHeartbeat() {
		return lastHeartbeat;
	}

}
