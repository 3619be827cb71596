/*
 * Ties VideoView's player to the life of its surface. Creation stores the holder and opens the
 * video, a size change records the surface size, and destruction hides the controller and releases
 * the player.
 */
package com.quadarix.modules.player;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {
	final VideoView videoView;

	SurfaceCallback(VideoView v) {
		this.videoView = v;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		videoView.surfaceWidth = w;
		videoView.surfaceHeight = h;
		// Other half of the VideoPreparedListener wait: once prepared and the surface matches the
		// video size, seek and start.
		if (videoView.mediaPlayer != null && videoView.prepared
				&& videoView.videoWidth == w && videoView.videoHeight == h) {
			if (videoView.seekPosition != 0) {
				videoView.mediaPlayer.seekTo(videoView.seekPosition);
				videoView.seekPosition = 0;
			}
			// Starts regardless of pendingStart once the sizes match, so a resize alone starts a
			// prepared video.
			videoView.mediaPlayer.start();
			if (videoView.mediaController != null) {
				videoView.mediaController.show();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		videoView.surfaceHolder = holder;
		// openVideo also needs a URI, so without one this step only stores the holder.
		videoView.openVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		videoView.surfaceHolder = null;
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}
		if (videoView.mediaPlayer != null) {
			videoView.mediaPlayer.reset();
			videoView.mediaPlayer.release();
			videoView.mediaPlayer = null;
		}
	}
}
