/*
 * Thread that runs the activity's OTA check with no arguments, so the calling thread does not wait
 * for it.
 */
package com.quadarix.tvapp;

/*
 * run on other thread
 */
class OtaCheckThread extends Thread {
	final MoreTVWebActivity activity;

	OtaCheckThread(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.jsInterface.ota().check();
	}
}
