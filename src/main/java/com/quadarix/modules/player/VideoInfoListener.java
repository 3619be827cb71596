package com.quadarix.modules.player;

import android.media.MediaPlayer;

class VideoInfoListener implements MediaPlayer.OnInfoListener {
	final VideoView videoView;

	VideoInfoListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
		videoView.infoListener.onInfo(mp, arg1, arg2);
		// Always reports the info as handled; needs setOnInfoListener first.
		return true;
	}
}
