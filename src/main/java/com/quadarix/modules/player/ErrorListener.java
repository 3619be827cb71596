/*
 * Handles playback errors: it stops statsTimer, marks the player stopped under the shared static
 * lock, then reports event code 9 with the error's what value.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 错误接收
 */
class ErrorListener implements MediaPlayer.OnErrorListener
{
    final MoreTVMediaPlayer player;
    
    ErrorListener(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.i("VView->onError",
                "callback Error  Playing:" + player.videoView.isPlaying());
        player.statsTimer.stopTimer();
        MoreTVMediaPlayer.playerLock.lock();
        player.stopped = true;
        MoreTVMediaPlayer.playerLock.unlock();
        JsCallBack.onMoreTVMediaPlayerEvent(9, what, 0, 0);
        // Returning false reports the error as not consumed by this listener.
        return false;
    }
}
