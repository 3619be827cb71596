package com.quadarix.mobile;

import java.util.concurrent.locks.ReentrantLock;

public class MobileState {
	public static String statusJson = "{\"status\":-1}";
	public static String loginInfo = "";
	
	public static float playProgress = 0;
	
	private static ReentrantLock lock = new ReentrantLock();
	
	public static String getStatusJson(){
		return statusJson;
	}
	
	public static void setPlayProgress(float playProgress){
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
	
	public static float getPlayProgress(){
		return playProgress;
	}
 }
