/*
 * Records the player's latest buffered percentage on VideoView for getBufferPercentage, then
 * forwards the update to the listener set through setOnBufferingUpdateListener.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	final VideoView videoView;

	BufferingListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		videoView.bufferPercent = percent;
		videoView.bufferingListener.onBufferingUpdate(mp, percent);
	}
}
