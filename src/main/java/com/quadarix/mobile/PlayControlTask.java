package com.quadarix.mobile;

class PlayControlTask implements Runnable {
	@Override
	public void run() {
		WebViewBridge.webView.loadUrl(WebViewBridge.url);
	}
}
