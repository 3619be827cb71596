package com.quadarix.modules.player;

import java.util.TimerTask;

/**
 * Runs 300 ms after setWebViewBackground painted the WebView black and gives it back the
 * background the activity set, on the WebView's thread.
 */
class BackgroundColorTask extends TimerTask {
	@Override
	public void run() {
		JsCallBack.webView.post(new Runnable() {
			public void run() {
				// Posted so the change runs on the WebView's thread, not on the timer thread this
				// task runs on.
				JsCallBack.webView.setBackgroundColor(1);
			}
		});
	}
}
