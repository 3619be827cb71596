package com.quadarix.mobile;

class PushPlayTask implements Runnable {
	@Override
	public void run() {
		WebViewBridge.webView.loadUrl(WebViewBridge.url);
	}
}
