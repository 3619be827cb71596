package com.quadarix.tvapp;

/*
 * Run on webview thread
 */
class ScrollPositionTask implements Runnable {

	/**
	 * Posted by WebBridge.setCacheUpdate after cacheUpdated is set.
	 */
	final WebBridge bridge;

	ScrollPositionTask(WebBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		bridge.webView.loadUrl("javascript:SetGoPosition()");
	};

}
