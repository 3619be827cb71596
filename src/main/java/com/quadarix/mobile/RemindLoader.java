package com.quadarix.mobile;

class RemindLoader implements Runnable{
	final String pend = MobileBridge.pendingUrl;
	public void run(){
		MobileBridge.webView.loadUrl(pend);
	}
    
}
