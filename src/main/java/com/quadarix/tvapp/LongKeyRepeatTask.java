package com.quadarix.tvapp;

import com.quadarix.modules.DebugLog;

/*
 * Repeats the key-down event while the key is held
 */
class LongKeyRepeatTask implements Runnable {
	final KeyEventListener listener;
	private final int keyCode;

	LongKeyRepeatTask(KeyEventListener listerner, int keyCode) {
		this.listener = listerner;
		this.keyCode = keyCode;
	}

	@Override
	public void run() {

		DebugLog.log("MoreTVWebActivity", "longkeydispatch....down");
		// Reposts itself every 125 ms while keyRepeating holds. The UP handler clears the flag
		// and removes the callback, which stops it.
		if (listener.activity.keyRepeating) {
			listener.activity.webView.loadUrl("javascript:(function(){keydownEvt.keyCode = " + keyCode
					+ ";document.body.dispatchEvent(keydownEvt);})()");
			listener.activity.uiHandler.postDelayed(this, 125);
		}
	}

}
