/*
 * Turns MediaPlayer info callbacks into buffering events. Buffering start starts statsTimer and
 * sends event 2. Buffering end stops the timer and sends event 15. Every other code is only
 * printed.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 信息监听
 */
class InfoListener implements MediaPlayer.OnInfoListener
{
    final MoreTVMediaPlayer player;
    
    InfoListener(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        System.out.println("what:" + what + ",701,702");
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
        {
            // statsTimer runs from buffering start until buffering end, a completed seek or an
            // error stops it.
            player.statsTimer.startTimer();
            JsCallBack.onMoreTVMediaPlayerEvent(2, 0, 0, 0);
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
        {
            Log.i("VView->onInfo",
                    "callback MEDIA_INFO_BUFFERING_END  Playing:"
                            + player.videoView.isPlaying());
            player.statsTimer.stopTimer();
            JsCallBack.onMoreTVMediaPlayerEvent(15, 0, 0, 0);
        }
        // Returning false leaves the info callback unconsumed.
        return false;
    }
}
