/*
 * Thread that runs the activity's OTA check with the argument true, so the calling thread does not
 * wait for it.
 */
package com.quadarix.tvapp;

/*
 * run on other thread
 */
class ForceOtaCheckThread extends Thread {
	final MoreTVWebActivity activity;

	ForceOtaCheckThread(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.jsInterface.ota().check(true);
	}
}
