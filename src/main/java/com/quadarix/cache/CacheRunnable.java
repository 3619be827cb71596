/*
 * Runs ProxyInputStream.cacheVideoData on the stream's background cache thread.
 */
package com.quadarix.cache;

class CacheRunnable implements Runnable{
	final ProxyInputStream proxy;
	CacheRunnable(ProxyInputStream proxy){
		this.proxy = proxy;
	}
	
	@Override
	public void run(){
		proxy.cacheVideoData();
	}
}
