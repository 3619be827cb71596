package com.quadarix.tvapp;

import android.view.View;

/*
 * Positions the overlay in 1280x720 coordinates scaled to the display
 */
class OverlayPositionTask implements Runnable {
	final MoreTVWebActivity activity;

	private final float fractionY;

	private final float fractionX;

	OverlayPositionTask(MoreTVWebActivity activity, float fractionX, float fractionY) {
		this.activity = activity;
		this.fractionX = fractionX;
		this.fractionY = fractionY;
	}

	@Override
	public void run() {
		// Before API 14 views have no setX/setY, so the offset is applied as padding instead.
		if (activity.sdkVersion < 14) {
			// On a 1920x1080 display, x=640 becomes 640*1.5=960 and y=360 becomes 360*1.5=540.
			activity.loadingProgress2.setPadding((int) (fractionX * ((double) activity.displayWidth * 1.0 / 1280.0)),
					(int) (fractionY * ((double) activity.displayHeight * 1.0 / 720.0)), 0, 0);
		} else {
			activity.loadingProgress2.setX((float) (fractionX * ((double) activity.displayWidth * 1.0 / 1280.0)));
			activity.loadingProgress2.setY((float) (fractionY * ((double) activity.displayHeight * 1.0 / 720.0)));

		}
		activity.loadingProgress2.setVisibility(View.VISIBLE);
	}
}
