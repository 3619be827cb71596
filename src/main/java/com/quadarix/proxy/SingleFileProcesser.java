/*
 * Serves one remote file through the proxy: process() decodes the request's url parameter, stops
 * any earlier download, opens a SingleFileBuffer at the request's range start and attaches a
 * ResponseStream2 reading from it as the response body. Messages from the buffer arrive through
 * onMessage and go to the Handler passed with the latest request. stop() closes the stream before
 * the buffer, so the stream's source is detached before the buffer is released.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;

import java.net.URLDecoder;

public class SingleFileProcesser implements MediaProcessor,MessageCallback{
	String tag = "";
	SingleFileBuffer buffer = null; 
	ResponseStream2 responseStream = null;
	Handler handler = null;
	
	
	int readData(byte[] buffer,int off,int size){
		return this.buffer!=null?this.buffer.read(buffer, off, size):-1;
	}
	
	private void stopStream(){
		Log.i("SingleFileProcesser", "StopStream =======>");
		if(responseStream!=null){
			responseStream.close();
			responseStream = null;
		}
		Log.i("SingleFileProcesser", "StopStream end=======>");
	}
	
	private void stopBuffer(){
		Log.i("SingleFileProcesser", "StopBuffer =======>");
		if(buffer!=null){
			buffer.close();
			buffer = null;
		}
		Log.i("SingleFileProcesser", "StopBuffer end=======>");
	}
	/**
	 * Reports 0 rather than -1 when no buffer exists, so an open stream's available() stays
	 * non-negative.
	 */
	final int bufferedBytes(){
		int byteSize =0;
		if(buffer!=null){
			byteSize=buffer.availableBytes();
		}
		return byteSize;
	}

	@Override
	public HttpResponse2 process(HttpRequest request, Handler handle) {
		Log.i("SingleFileProcesser", "Process =======>");
		HttpResponse2 rep = null;
		this.handler = handle;
		String url = request.getParam("url");
		// An empty url returns null and leaves any running download untouched.
		if(!url.equals("")){
			if(buffer!=null){
				stop();
			}
			url = URLDecoder.decode(url);
			long off = request.getRangeStart();
			buffer = new SingleFileBuffer();
			// 1024*1024*14 = 14,680,064 bytes is passed alongside this processer as listener.
			buffer.setListener(this, 1024*1024*14);
			rep =buffer.open(url, off);
			// A null from open yields a null response; the body stream exists only when the buffer
			// opened.
			if(rep!=null){
				responseStream = new ResponseStream2(this, this);
				rep.setBody(responseStream);
			}
		}
		return rep;
	}

	@Override
	public void stop() {
		Log.i("SingleFileProcesser", "Stop =======>");
		stopStream();
		stopBuffer();
		Log.i("SingleFileProcesser", "Stop end=======>");
	}

	@Override
	public void buffer(int rate) {
		Log.i("SingleFileProcesser", "SetBuffering =======>"+rate);
		if(buffer!=null){
			buffer.setBuffering(rate);
		}
	}

	@Override
	public void onMessage(Message msg) {
		if(handler!=null){
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void init(String tag) {
		this.tag = tag;
	}
	
	

}
