/*
 * Runnable that hides the activity's loadingProgress2 view by setting it INVISIBLE, so the view
 * keeps its layout space.
 */
package com.quadarix.tvapp;

import android.view.View;

class HideOverlayTask implements Runnable {
	final MoreTVWebActivity activity;

	HideOverlayTask(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.loadingProgress2.setVisibility(View.INVISIBLE);
	}
}
