/*
 * TimerTask that calls hideTop on the bridge's host when the timer fires, on the timer's thread.
 */
package com.quadarix.tvapp;

import java.util.TimerTask;

class HideTopTask extends TimerTask {
	final JsInterface bridge;

	HideTopTask(JsInterface bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		bridge.host.hideTop();
	}
}
