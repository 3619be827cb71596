/*
 * Runnable for ProxyInputStream's timer thread; its run returns immediately.
 */
package com.quadarix.cache;

class TimerRunnable implements Runnable{
	final ProxyInputStream proxy;
	TimerRunnable(ProxyInputStream proxy){
		this.proxy = proxy;
	}
	
	@Override
	public void run(){
	}
}
