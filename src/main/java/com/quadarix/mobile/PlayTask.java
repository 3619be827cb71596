package com.quadarix.mobile;

import com.quadarix.modules.DebugLog;

class PlayTask implements Runnable {
	@Override
	public void run() {
		DebugLog.log("mobilePlay", WebViewBridge.url);
		WebViewBridge.webView.loadUrl(WebViewBridge.url);
	}
}
