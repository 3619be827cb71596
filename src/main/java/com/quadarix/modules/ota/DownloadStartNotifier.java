/*
 * Tells the page, on the WebView's thread, that a fresh download has begun by calling
 * downloadProgress with 0. RangeDownloadRunnable posts it once, after the first chunk of a
 * download that starts at byte 0.
 */
package com.quadarix.modules.ota;

import android.webkit.WebView;

import com.quadarix.modules.DebugLog;

class DownloadStartNotifier implements Runnable {

	final RangeDownloadRunnable task;
	private final WebView webView;
	
	DownloadStartNotifier(RangeDownloadRunnable theTask, WebView theWebView) {
		task = theTask;
		webView = theWebView;
	}
	
	@Override
	public void run() {
		DebugLog.log("set-ota-progress", "0");
		webView.loadUrl("javascript:downloadProgress(0)");// 下载进度0
	}
	
}
