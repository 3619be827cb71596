/*
 * Copies WebViewBridge.url when it is built and loads that copy into the shared WebView when run.
 */
package com.quadarix.mobile;

class PushPlayTask implements Runnable {
	private final String url = WebViewBridge.url;

	@Override
	public void run() {
		WebViewBridge.webView.loadUrl(url);
	}
}
