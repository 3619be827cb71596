/*
 * Copies WebViewBridge.url at construction, logs it under "mobilePlay" and then loads it into the
 * shared WebView.
 */
package com.quadarix.mobile;

import com.quadarix.modules.DebugLog;

class PlayTask implements Runnable {
	private final String url = WebViewBridge.url;

	@Override
	public void run() {
		DebugLog.log("mobilePlay", url);
		WebViewBridge.webView.loadUrl(url);
	}
}
