/*
 * Singleton consumer for LuaLogUploader's queue. It waits on its own monitor while the queue is
 * empty, removes the first line, and sends it in an HTTP GET with a 5-second connect timeout. The
 * request has a single log query parameter and its response is not read. A failed send is logged
 * with the line and not retried.
 */
package com.quadarix.modules.log;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.quadarix.modules.DebugLog;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class LuaLogUploadThread extends Thread{
	public static LuaLogUploadThread  instance=null;
	private LuaLogUploadThread(){
	}
	public static synchronized LuaLogUploadThread  getInstance(){
		if(instance==null){
			instance=new LuaLogUploadThread();
		}
		return instance; 
	}

	private void upload(String logInfo){
		 HttpClient client = new DefaultHttpClient();
		 HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
         String uploadUrl=null;
			try {
				// Form-style escaping, e.g. "a b&c" becomes "a+b%26c".
				String data = URLEncoder.encode(logInfo, "utf-8");
				// The base string ends in '?', so this adds a single parameter named log.
				uploadUrl = LuaLogUploader.uploadUrl+ "log="+data;
				Log.i(LuaLogUploader.tag, "uploadUrl------>"+uploadUrl);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if(uploadUrl==null){
				DebugLog.log("uploadUrl ","uploadUrl == null");
			}
         HttpGet get = new HttpGet(uploadUrl);
         try{
        	 client.execute(get);
         }catch(Exception e){
        	 DebugLog.log("uplog fail",logInfo);
         }finally{
        	 
		if (get != null) {
			// Aborting releases the connection whether execute succeeded or failed.
			get.abort();
		}
         }
	}
	public void run() {

		// Sleeps while the queue is empty; only taking a line holds queueLock.
		while(true){			
			synchronized(this){
				// Rechecked after every wake-up, because wait may return without a new line
				// queued.
				while(LuaLogUploader.pendingLogs.isEmpty()){
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			LuaLogUploader.queueLock.lock();
			String logInfo;
			try {
				logInfo=(String) LuaLogUploader.pendingLogs.removeFirst();
			}finally{
				LuaLogUploader.queueLock.unlock();
			}
			upload(logInfo);	
		}
	}

}
