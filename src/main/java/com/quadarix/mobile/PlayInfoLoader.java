/*
 * Loads, on the WebView's thread, the getWatchingInfo URL captured at construction.
 */
package com.quadarix.mobile;

class PlayInfoLoader implements Runnable{
	final String url = MobileBridge.pendingUrl;
	public void run(){
		MobileBridge.webView.loadUrl(url);
	}
    
}
