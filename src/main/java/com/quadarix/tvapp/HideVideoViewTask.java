/*
 * Runnable that sets the activity's loadingProgress view INVISIBLE, undoing the VISIBLE that
 * ViewPositionTask sets.
 */
package com.quadarix.tvapp;

import android.view.View;

class HideVideoViewTask implements Runnable {
	final MoreTVWebActivity activity;

	HideVideoViewTask(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.loadingProgress.setVisibility(View.INVISIBLE);
	}
}
