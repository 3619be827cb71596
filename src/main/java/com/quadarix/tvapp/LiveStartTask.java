/*
 * Runnable that prints a trace line and then asks the bridge's host to start live.
 */
package com.quadarix.tvapp;

class LiveStartTask implements Runnable {
	final JsInterface bridge;

	LiveStartTask(JsInterface bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		System.out.println("startlive");
		bridge.host.startLive();
	}

}
