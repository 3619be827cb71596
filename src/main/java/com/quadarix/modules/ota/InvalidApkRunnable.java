/*
 * Posted to the WebView's thread when a download fails or its hash does not match. It tells the
 * page downloadProgress(-1).
 */
package com.quadarix.modules.ota;

class InvalidApkRunnable implements Runnable {

	final UpdateManager updater;
	
	InvalidApkRunnable(UpdateManager theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void run() {
		updater.webView.loadUrl("javascript:downloadProgress(-1)"); // 下载失败
	}
}
