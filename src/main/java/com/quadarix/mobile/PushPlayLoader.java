package com.quadarix.mobile;

class PushPlayLoader implements Runnable{
	final String pend = MobileBridge.pendingUrl;
	public void run(){
		MobileBridge.webView.loadUrl(pend);
	}
    
}
