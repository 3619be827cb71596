/*
 * When playback ends, hides the controller and notifies VideoView's completion listener, passing
 * the view's current player rather than the callback argument.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	 final VideoView videoView;

	VideoCompletionListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}

		if (videoView.completionListener != null) {
			videoView.completionListener.onCompletion(videoView.mediaPlayer);
		}
	}
}
