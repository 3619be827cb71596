package com.quadarix.mobile;

class PlayControlLoader implements Runnable{
	
	final String pend = MobileBridge.pendingUrl;
	public void run(){
		MobileBridge.webView.loadUrl(pend);
	}
    
}
