/*
 * Producer side of the module log upload. uploadLog appends "module-info-timestamp" to the static
 * pendingLogs list under queueLock, which LogUploadThread shares when it takes lines. The first
 * enqueue starts the singleton upload thread, and each later one notifies it. storeLog saves
 * whatever is still queued to shared preferences.
 */
package com.quadarix.modules.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadarix.tvapp.MoreTVWebActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LogUploader {
	private static String tag ="LogUpload";
	static LinkedList pendingLogs=new LinkedList();
	static ReentrantLock queueLock =new ReentrantLock();
	private static LogUploadThread  uploadThread =null;


	private void enqueue(String logInfo){
		queueLock.lock();
		try {
			pendingLogs.addLast(logInfo);
		}finally{
			queueLock.unlock();
		}
		if(uploadThread==null){
			uploadThread=LogUploadThread.getInstance();
			uploadThread.start();
		}else{
			// notify requires holding the thread's monitor, the same one its run loop waits on.
			synchronized(uploadThread){	
				uploadThread.notify();
			}
		}
	
	}
	
	
	public static void storeLog()
	{
		if(pendingLogs.size()>0)
		{
		
			// A set keeps one copy of identical queued lines.
			Set<String> set = new HashSet<String>();
			SharedPreferences sp =MoreTVWebActivity.context.getSharedPreferences("waiForUploadLog", Context.MODE_PRIVATE);
			
		
			for(int i=0;i<pendingLogs.size();i++)
			{
				set.add((String) pendingLogs.get(i));
			}
		    sp.edit().putStringSet("uploadLogFailSet", set).commit();   
			  
		}
		
	}
	
	
	public void uploadLog(String module,String info){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentTime = new Date(System.currentTimeMillis());
        String  timestamp = formatter.format(currentTime);
        String logInfo=module+"-"+info+"-"+timestamp;    
        enqueue(logInfo);    
	}

}
