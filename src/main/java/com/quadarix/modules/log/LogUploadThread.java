package com.quadarix.modules.log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.DebugLog;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Singleton consumer that sends queued lines one at a time as GET requests.
 */
public class LogUploadThread extends Thread{
	public static LogUploadThread  instance=null;
	private LogUploadThread(){
	}
	public static synchronized LogUploadThread  getInstance(){
		if(instance==null){
			instance=new LogUploadThread();
		}
		return instance; 
	}

	/**
	 * Sends the URL-encoded line as the log parameter after ServerConfig.getLogUrl(). A failed send
	 * is only logged, and the line is not queued again.
	 */
	private void upload(String logInfo){
		 HttpClient client = new DefaultHttpClient();
		 HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
         String uploadUrl=null;
			try {
				String data=URLEncoder.encode(logInfo, "utf-8");
				uploadUrl=ServerConfig.getLogUrl()+"log="+data;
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
			// abort releases the connection whatever the outcome.
			get.abort();
		}
         }
	}
	public void run() {

		// Waits on its own monitor while the queue is empty; LogUploader.enqueue wakes it with
		// notify.
		while(true){			
			synchronized(this){
				while(LogUploader.pendingLogs.isEmpty()){
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Only taking the line holds queueLock, so enqueue does not wait for the upload.
			LogUploader.queueLock.lock();
			String logInfo;
			try {
				logInfo=(String) LogUploader.pendingLogs.removeFirst();
			}finally{
				LogUploader.queueLock.unlock();
			}
			upload(logInfo);	
		}
	}

}
