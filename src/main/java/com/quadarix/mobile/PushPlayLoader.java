package com.quadarix.mobile;

class PushPlayLoader implements Runnable{
	public void run(){
		final String pend = MobileBridge.pendingUrl;
		MobileBridge.webView.loadUrl(pend);
	}
    
}
