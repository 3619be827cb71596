package com.quadarix.tvapp;

/*
 * Run on webview thread
 */
class ScrollPositionTask implements Runnable {

	/**
	 * Posted by JsInterface.setCacheUpdate after cacheUpdate is set.
	 */
	final JsInterface bridge;

	ScrollPositionTask(JsInterface bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		bridge.webView.loadUrl("javascript:SetGoPosition()");
	};

}
