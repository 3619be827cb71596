/*
 * Logs each completed seek and forwards it to the seek listener set on VideoView, which must not
 * be null.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

class SeekListener implements MediaPlayer.OnSeekCompleteListener {
	final VideoView videoView;

	SeekListener(VideoView v) {
		this.videoView = v;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.i("videoview->onseek", "seek complete");
		videoView.seekListener.onSeekComplete(mp);
	}
}
