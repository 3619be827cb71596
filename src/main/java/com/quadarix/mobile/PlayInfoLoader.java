package com.quadarix.mobile;

class PlayInfoLoader implements Runnable{
	public void run(){
		final String pend = MobileBridge.pendingUrl;
		MobileBridge.webView.loadUrl(pend);
	}
    
}
