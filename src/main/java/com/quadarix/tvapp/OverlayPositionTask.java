/*
 * Moves the activity's loadingProgress2 view to a point given in page coordinates and then makes
 * the view visible.
 */
package com.quadarix.tvapp;

import android.os.Build;
import android.view.View;

/*
 * Positions the overlay in 1280x720 coordinates scaled to the display
 */
class OverlayPositionTask implements Runnable {
	final MoreTVWebActivity activity;

	private final float pageY;

	private final float pageX;

	OverlayPositionTask(MoreTVWebActivity activity, float pageX, float pageY) {
		this.activity = activity;
		this.pageX = pageX;
		this.pageY = pageY;
	}

	@Override
	public void run() {
		// Below ICE_CREAM_SANDWICH, the scaled offsets go into left and top padding; from that
		// version on, setX and setY move the view itself. On a 1920x1080 display, pageX 640
		// becomes 640*1.5=960.
		if (activity.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			activity.loadingProgress2.setPadding((int) (pageX * ((double) activity.displayWidth * 1.0 / 1280.0)),
					(int) (pageY * ((double) activity.displayHeight * 1.0 / 720.0)), 0, 0);
		} else {
			activity.loadingProgress2.setX((float) (pageX * ((double) activity.displayWidth * 1.0 / 1280.0)));
			activity.loadingProgress2.setY((float) (pageY * ((double) activity.displayHeight * 1.0 / 720.0)));

		}
		activity.loadingProgress2.setVisibility(View.VISIBLE);
	}
}
