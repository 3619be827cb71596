/*
 * Moves the activity's loadingProgress view to a point given in page coordinates and makes the
 * view visible; HideVideoViewTask hides it again.
 */
package com.quadarix.tvapp;

import android.os.Build;
import android.view.View;

class ViewPositionTask implements Runnable {
	final MoreTVWebActivity activity;

	private final float pageY;

	private final float pageX;

	ViewPositionTask(MoreTVWebActivity activity, float x, float y) {
		this.activity = activity;
		pageX = x;
		pageY = y;
	}

	@Override
	public void run() {
		// Same 1280x720 scaling as OverlayPositionTask, applied to loadingProgress. On 720x576, y=360
		// becomes 360*0.8=288.
		if (activity.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Below ICE_CREAM_SANDWICH, the offsets become left and top padding, which shifts the
			// view's content inside its bounds instead of moving the view.
			activity.loadingProgress.setPadding((int) (pageX * ((double) activity.displayWidth * 1.0 / 1280.0)),
					(int) (pageY * ((double) activity.displayHeight * 1.0 / 720.0)), 0, 0);
		} else {
			// From ICE_CREAM_SANDWICH on, the view itself is moved. For example, x=640 on a
			// 1920-wide display gives 640*1.5=960.
			activity.loadingProgress.setX((float) (pageX * ((double) activity.displayWidth * 1.0 / 1280.0)));
			activity.loadingProgress.setY((float) (pageY * ((double) activity.displayHeight * 1.0 / 720.0)));
		}

		activity.loadingProgress.setVisibility(View.VISIBLE);

	}
}
