package com.quadarix.mobile;

class PlayInfoTask implements Runnable {
	@Override
	public void run() {
		WebViewBridge.webView.loadUrl(WebViewBridge.url);
	}
}
