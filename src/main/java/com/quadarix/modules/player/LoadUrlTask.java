/*
 * Loads, on the WebView's thread, the script URL copied from pendingJs when the task was built.
 */
package com.quadarix.modules.player;

class LoadUrlTask implements Runnable{
	String url = JsCallBack.pendingJs;
	@Override
	public void run() {
		JsCallBack.webView.loadUrl(url);
	}
}
