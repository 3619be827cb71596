/*
 * Runs on the WebView's thread after a download has completed and been copied into place. It calls
 * the page's downloadProgress with 100 to report success.
 */
package com.quadarix.modules.ota;

import android.webkit.WebView;

import com.quadarix.modules.DebugLog;

class DownloadDoneNotifier implements Runnable {

	final RangeDownloadRunnable task;
	private final WebView webView;

	DownloadDoneNotifier(RangeDownloadRunnable theTask, WebView theWebView) {
		task = theTask;
		webView = theWebView;
	}

	@Override
	public void run() {
		DebugLog.log("set-ota-progress", "100");
		webView.loadUrl("javascript:downloadProgress(100)");
	}

};
