/*
 * Logs each player error, hides the controller, and hands the error to VideoView's error listener
 * when one is set.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

class VideoErrorListener implements MediaPlayer.OnErrorListener {
	final VideoView videoView;

	VideoErrorListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
		Log.d(videoView.logTag, "Error: " + framework_err + "," + impl_err);

		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}

		/* If an error handler has been supplied, use it and finish. */
		if (videoView.errorListener != null) {
			if (videoView.errorListener.onError(videoView.mediaPlayer,
					framework_err, impl_err)) {
				return true;
			}
		}

		if (videoView.getWindowToken() != null) {
			videoView.context.getResources();
		}
		// Returns true on every path, so the player does not go on to call its completion
		// listener.
		return true;
	}
}
