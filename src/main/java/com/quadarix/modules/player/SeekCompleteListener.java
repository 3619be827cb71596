/*
 * After a seek finishes, this sends event 15, resumes playback on the video view and stops
 * statsTimer.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 定位监听
 */
class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener
{
    final MoreTVMediaPlayer player;
    
    SeekCompleteListener(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Log.i("VView->onSeekComplete",
                "callback SeekComplete  Playing:" + player.videoView.isPlaying());
        JsCallBack.onMoreTVMediaPlayerEvent(15, 0, 0, 0);
        // Playback is restarted here, so the view plays after every completed seek.
        player.videoView.start();
        player.statsTimer.stopTimer();
    }
}
