package com.quadarix.tvapp;

import android.view.View;

class ViewPositionTask implements Runnable {
	final MoreTVWebActivity activity;

	private final float fractionY;

	private final float fractionX;

	ViewPositionTask(MoreTVWebActivity activity, float x, float y) {
		this.activity = activity;
		fractionX = x;
		fractionY = y;
	}

	@Override
	public void run() {
		// Same 1280x720 scaling as OverlayPositionTask, applied to loadingBar. On 720x576, y=360
		// becomes 360*0.8=288.
		if (activity.sdkVersion < 14) {
			activity.loadingProgress.setPadding((int) (fractionX * ((double) activity.displayWidth * 1.0 / 1280.0)),
					(int) (fractionY * ((double) activity.displayHeight * 1.0 / 720.0)), 0, 0);
		} else {
			activity.loadingProgress.setX((float) (fractionX * ((double) activity.displayWidth * 1.0 / 1280.0)));
			activity.loadingProgress.setY((float) (fractionY * ((double) activity.displayHeight * 1.0 / 720.0)));
		}

		activity.loadingProgress.setVisibility(View.VISIBLE);

	}
}
