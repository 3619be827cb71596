/*
 * Runs on the WebView's thread when a ranged download throws or its copy fails. It calls the
 * page's downloadProgress with -1 to report the failure.
 */
package com.quadarix.modules.ota;

import android.webkit.WebView;

import com.quadarix.modules.DebugLog;

class DownloadErrorNotifier implements Runnable {

	final RangeDownloadRunnable task;
	private final WebView webView;
	
	DownloadErrorNotifier(RangeDownloadRunnable theTask, WebView theWebView) {
		task = theTask;
		webView = theWebView;
	}

	@Override
	public void run() {
		DebugLog.log("set-ota-progress", "-1");
		webView.loadUrl("javascript:downloadProgress(-1)");
	}
};
