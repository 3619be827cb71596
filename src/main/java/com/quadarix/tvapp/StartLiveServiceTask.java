/*
 * Runnable that starts an activity through the implicit action eagletv.service.action, with no
 * component set, and then prints a trace line.
 */
package com.quadarix.tvapp;

import android.content.Intent;

class StartLiveServiceTask implements Runnable {
	final MoreTVWebActivity activity;

	StartLiveServiceTask(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent i = new Intent();
		i.setAction("eagletv.service.action");
		activity.startActivity(i);
		System.out.println("start live 111---------------------- ");

	}
}
