package com.quadarix.mobile;

class ConnectRemindTask implements Runnable {
	@Override
	public void run() {
		WebViewBridge.webView.loadUrl(WebViewBridge.url);

	}
}
