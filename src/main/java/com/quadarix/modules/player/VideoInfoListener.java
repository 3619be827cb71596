/*
 * Forwards player info events to VideoView's info listener and returns true, which marks every
 * event as handled.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;

class VideoInfoListener implements MediaPlayer.OnInfoListener {
	final VideoView videoView;

	VideoInfoListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		videoView.infoListener.onInfo(mp, what, extra);
		return true;
	}
}
