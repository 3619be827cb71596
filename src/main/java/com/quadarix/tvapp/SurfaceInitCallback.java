/*
 * Surface callback that logs each lifecycle event. When a surface is created, it locks the canvas
 * and posts it once without drawing anything, which pushes a single blank frame to the new
 * surface.
 */
package com.quadarix.tvapp;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

class SurfaceInitCallback implements SurfaceHolder.Callback {
	final MoreTVWebActivity activity;

	SurfaceInitCallback(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	/**
	 * The finally block posts the canvas only when locking succeeded, because lockCanvas returns
	 * null when the surface cannot be locked.
	 */
	private void initSurface(SurfaceHolder holder) {
		Canvas c = null;
		try {
			Log.d("MoreTVWebActivity", "initSurface");
			c = holder.lockCanvas();
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("MoreTVWebActivity", "surfaceChanged");

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("MoreTVWebActivity", "surfaceCreated");
		initSurface(holder);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("MoreTVWebActivity", "surfaceDestroyed");
	}
}
