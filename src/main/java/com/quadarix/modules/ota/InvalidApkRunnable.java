package com.quadarix.modules.ota;

class InvalidApkRunnable implements Runnable {

	final OtaUpdater updater;
	
	InvalidApkRunnable(OtaUpdater theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void run() {
		updater.webView.loadUrl("javascript:downloadProgress(-1)"); // 下载失败
	}
}
