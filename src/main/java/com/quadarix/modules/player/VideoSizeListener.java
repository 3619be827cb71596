/*
 * Refreshes VideoView's video size from the player on each size report and notifies the size
 * callback. When both dimensions are nonzero, it fixes the surface buffer to the new size, which
 * lets SurfaceCallback start a prepared player.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final VideoView videoView;

	VideoSizeListener(VideoView v){
       this.videoView=v;
   }
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoView.videoWidth = mp.getVideoWidth();
		videoView.videoHeight = mp.getVideoHeight();
		if (videoView.sizeChangeListener != null) {
			videoView.sizeChangeListener.onSizeChanged();
		}
		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
			videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
		}		
	}
}
