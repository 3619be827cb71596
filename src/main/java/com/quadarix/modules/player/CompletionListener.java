/*
 * Handles the end of playback: it reports event code 6 through JsCallBack, then stops the video
 * view if needed and marks the player stopped.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 完成接收
 */
class CompletionListener implements MediaPlayer.OnCompletionListener
{
    final MoreTVMediaPlayer player;
    
    CompletionListener(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.i("VView->onCompletion", "callback Completion Playing:" + player.videoView.isPlaying());
        JsCallBack.onMoreTVMediaPlayerEvent(6, 0, 0, 0);
        // The static playerLock keeps the check of stopped and its update together, so a view
        // already marked stopped is not stopped a second time.
        MoreTVMediaPlayer.playerLock.lock();
        if (!player.stopped)
        {
            player.videoView.stopPlayback();
        }
        player.stopped = true;
        MoreTVMediaPlayer.playerLock.unlock();
    }
}
