/*
 * Handles the end of asynchronous preparation for VideoView. It marks the view prepared, notifies
 * the caller, enables the controller, then reads the video size and fixes the surface buffer to
 * that size. The pending seek and start are applied here only if the surface already has that size
 * or the size is still unknown. Otherwise SurfaceCallback.surfaceChanged starts the player once
 * the surface has resized.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoView videoView;

	VideoPreparedListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("videoview ->onprepared", "prepared");

		synchronized (this) {
			// A player that is prepared after stopPlayback, or that was opened without
			// setVideoPath, is ignored here.
			if (videoView.released)
				return;
		}

		videoView.prepared = true;
		if (videoView.preparedListener != null) {
			videoView.preparedListener.onPrepared(videoView.mediaPlayer);
		}
		if (videoView.mediaController != null) {
			videoView.mediaController.setEnabled(true);
		}

		videoView.videoWidth = mp.getVideoWidth();
		videoView.videoHeight = mp.getVideoHeight();

		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
			Log.i("@@@@", "video size: " + videoView.videoWidth + "/" + videoView.videoHeight);
			// Resizing the buffer leads to surfaceChanged, so for a 1280x720 video on a 1920x1080
			// surface, playback starts there rather than below.
			videoView.getHolder().setFixedSize(videoView.videoWidth,videoView.videoHeight);
			if (videoView.surfaceWidth == videoView.videoWidth
					&& videoView.surfaceHeight == videoView.videoHeight) {

				if (videoView.seekPosition != 0) {
					videoView.mediaPlayer.seekTo(videoView.seekPosition);
					videoView.seekPosition = 0;
				}
				// 请求播放
				if (videoView.pendingStart) {
					videoView.mediaPlayer.start();
					videoView.pendingStart = false;
					if (videoView.mediaController != null) {
						videoView.mediaController.show();
					}
				} else {
					// 显示控制条
					if (!videoView.isPlaying()
							&& (videoView.seekPosition != 0 || videoView.getCurrentPosition() > 0)) {
						if (videoView.mediaController != null) {
							// Show the media controls when we're paused into a
							// video and make 'em stick.
							videoView.mediaController.show(0);
						}
					}
				}
			}
		} else {
			// We don't know the video size yet, but should start anyway.
			// The video size might be reported to us later.
			// 请求播放
			if (videoView.seekPosition != 0) {
				videoView.mediaPlayer.seekTo(videoView.seekPosition);
				videoView.seekPosition = 0;
			}
			if (videoView.pendingStart) {
				videoView.mediaPlayer.start();
				videoView.pendingStart = false;
			}
		}

	}
}
