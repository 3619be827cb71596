package com.quadarix.mobile;

import java.util.concurrent.locks.ReentrantLock;

public class MobileState {
	public static String statusJson = "{\"status\":-1}";
	public static String loginInfo = "";
	
	public static long playProgress = 0;
	
	private static ReentrantLock lock = new ReentrantLock();
	
	public static String getStatusJson(){
		return statusJson;
	}
	
	public static void setPlayProgress(long playProgress){
		MobileState.playProgress = playProgress;
	}
	
	public static void setStatusJson(String sj) {
		statusJson = sj;
	}
	
	public static String getLoginInfo(){
		lock.lock();
		try{
			return loginInfo;
		}finally{
			lock.unlock();
		}
	}
	
	public static void setLoginInfo(String li){
		lock.lock();
		try{
			loginInfo = li;
		}finally{
			lock.unlock();
		}
	}
	
	public static long getPlayProgress(){
		return playProgress;
	}
 }
