package com.quadarix.mobile;

class PlayInfoLoader implements Runnable{
	final String pend = MobileBridge.pendingUrl;
	public void run(){
		MobileBridge.webView.loadUrl(pend);
	}
    
}
