package com.quadarix.mobile;

import java.util.concurrent.locks.ReentrantLock;

public class MobileStatus {

	private static ReentrantLock lock = new ReentrantLock();
	public static String token = "";
	public static String info = "{\"status\":-1}";

	public static long volume = 0;

	public static String getInfo() {
		return info;
	}

	public static void setVolume(long vo) {
		volume = vo;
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

	public static long getVolume() {
		return volume;
	}

}
